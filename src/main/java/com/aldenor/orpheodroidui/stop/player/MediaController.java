/*
 * Shows playback controls for any MediaPlayerControl: a play/pause button, a description button, a
 * seek bar and time labels, tinted with a tour or theme color and attached to the bottom of an
 * anchor ViewGroup. Callers set the anchor and the player before show() can attach anything.
 * show() refreshes button states and drives a Handler loop: SHOW_PROGRESS messages update the seek
 * bar near each whole second while playing, and a delayed FADE_OUT message calls hide(). A user
 * drag on the seek bar sets mDragging, which stops progress updates until the touch ends. A
 * resource flag or forceKeepDisplaying can stop hide() from removing the view.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.widget.ImageViewCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ResourceUtils;

import java.util.Formatter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A view containing controls for a MediaPlayer: a play/pause button, a description button and a progress slider. It takes care of synchronizing the controls with the state of the MediaPlayer.
 *
 * The way to use this class is to instantiate it programatically. The MediaController creates its set of controls and adds itself to the anchor view when shown.
 */
public class MediaController extends FrameLayout implements
		SeekBar.OnSeekBarChangeListener {

	private Logger LOG = LoggerFactory.getLogger(MediaController.class);

	private MediaPlayerControl mPlayer;
	/**
	 * True from the addView in show() until the removeView in hide(), so repeated show() calls
	 * never attach the view twice.
	 */
	private boolean mShowing;
	/**
	 * Set by a user-driven seek bar change and cleared when the touch ends. While it is true,
	 * setProgress returns 0 without touching the UI and the progress loop stops rescheduling.
	 */
	private boolean mDragging;
	/**
	 * Default auto-hide delay in milliseconds for show(), touches, keys and clicks. It is static,
	 * so a change applies to every controller.
	 */
	public static int mediaControlTimeout = 4000;
	/**
	 * Handler message codes: FADE_OUT triggers hide(), and SHOW_PROGRESS refreshes the progress
	 * and may reschedule itself.
	 */
	private final int FADE_OUT = 1;
	private final int SHOW_PROGRESS = 2;
	/**
	 * Duration read from the player when a drag starts and on each seek. Because it is a long, the
	 * multiply in onProgressChanged cannot overflow int.
	 */
	private long duration;

	protected ViewGroup mRoot;
	protected ProgressBar mProgressBar;
	protected ImageView mPlayButton;
	protected ImageView mDescriptionButton;
	protected TextView mEndTime, mCurrentTime;
	private boolean mIsHiding;
	protected SeekBar mProgress;
	protected int color;
	/**
	 * Once true, hide() returns at once, and nothing here sets it back to false.
	 */
	private boolean forceKeepDisplaying = false;
	/**
	 * Optional bar that is shown and hidden together with the controller.
	 */
	ActionBar actionBar;

	private View mAnchor;

	/**
	 * Creates the controller and inflates its views.
	 *
	 * @param context
	 *            The context.
	 */
	public MediaController(Context context) {
		super(context);
		// Inflation happens here, so the widget fields are bound before any getter or show() is
		// used.
		makeControllerView();
	}

	public ImageView getPlayButton() {
		return mPlayButton;
	}

	public TextView getmEndTime() {
		return mEndTime;
	}

	public TextView getmCurrentTime() {
		return mCurrentTime;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	/**
	 * Force the controller to always display its views.
	 */
	public void forceKeepDisplaying() {
		// hide() runs while the flag is still false, so a controller on a timer is detached and
		// its pending FADE_OUT is removed. show(0) then reattaches it without scheduling a new
		// fade.
		hide();
		forceKeepDisplaying = true;
		show(0);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updateStates();
	}

	/**
	 * Update all the states of the media controller.
	 */
	public void updateStates() {
		// Failures from either refresh are printed and swallowed, so they do not escape from
		// show() or setMediaPlayer().
		try {
			updatePausePlay();
			updateDescription();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the view that holds the widgets that control playback.
	 * Derived classes can override this to create their own.
	 *
	 * @return The controller view.
	 */
	protected View makeControllerView() {
		// Inflated without a parent and then added to this FrameLayout with WRAP_CONTENT params
		// below.
		mRoot = (ViewGroup) LayoutInflater.from(getContext()).inflate(
				R.layout.mediacontroller, null);

		LinearLayout mTimeline = (LinearLayout) mRoot
				.findViewById(R.id.mediacontroller_timelineLayout);
		// The timeline background changes only when the theme defines this property, and the
		// layout default stays otherwise.
		if (ThemeManager.getInstance().getProperty(
				"theme_player_mediacontroller_bg_color") != null) {
			
				mTimeline.setBackgroundColor(ThemeManager.getInstance()
					.getProperty("theme_player_mediacontroller_bg_color"));
		}
		initControllerView(mRoot);

		addView(mRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return mRoot;
	}

	@Override
	public void onFinishInflate() {
		// Rebinds only when makeControllerView already ran; the widgets are looked up in mRoot,
		// not in children inflated from XML.
		if (mRoot != null)
			initControllerView(mRoot);
		super.onFinishInflate();
	}

	protected void initControllerView(View v) {
		// One color, resolved once per bind, tints the labels, the buttons, the spinner and the
		// seek bar.
		color = getPlayerForegroundColor();
		mProgressBar = (ProgressBar) v
				.findViewById(R.id.mediacontroller_progressbar);

		mPlayButton = (ImageView) v.findViewById(R.id.mediacontroller_playButton);
		mDescriptionButton = (ImageView) v.findViewById(R.id.mediacontroller_descriptionButton);

		mEndTime = (TextView) v.findViewById(R.id.mediacontroller_lengthTextView);
		mCurrentTime = (TextView) v.findViewById(R.id.mediacontroller_currentTimeTextView);
		mProgress = (SeekBar) v.findViewById(R.id.mediacontroller_timelineSeekBar);

		if (mEndTime != null) {
			mEndTime.setTextColor(color);
		}

		if (mCurrentTime != null) {
			mCurrentTime.setTextColor(color);
		}

        if (mProgressBar != null) {
            mProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

		if (mDescriptionButton != null) {

			// The tint list gives the icon state-dependent shades of the same color. The
			// background is recolored only when it is a GradientDrawable shape.
			ColorStateList colorStateList = ResourceUtils
					.getSelectableColorStateList(color);
			ImageViewCompat.setImageTintList(mDescriptionButton, colorStateList);

			// Set Tour Color background
			Drawable background = mDescriptionButton.getBackground();
			if (background instanceof GradientDrawable) {
				GradientDrawable shapeBackgound = (GradientDrawable) background;
				shapeBackgound.setColor(color);
			}
		}

		if (mPlayButton != null) {

			ColorStateList colorStateList = ResourceUtils
					.getSelectableColorStateList(color);
			ImageViewCompat.setImageTintList(mPlayButton, colorStateList);

			// Set Tour Color background
			Drawable background = mPlayButton.getBackground();
			if (background instanceof GradientDrawable) {
				GradientDrawable shapeBackgound = (GradientDrawable) background;
				shapeBackgound.setColor(color);
			}

			mPlayButton.requestFocus();
			// A click toggles playback and restarts the auto-hide timer.
			mPlayButton.setOnClickListener(v1 -> {
				doPauseResume();
				show(mediaControlTimeout);
			});
		}

		if (mProgress != null) {
			mProgress.setOnSeekBarChangeListener(this);
			// Progress is kept in thousandths of the duration; setProgress and onProgressChanged
			// both depend on this 0..1000 scale.
			mProgress.setMax(1000);
			mProgress.setProgress(0);
			try{
				// The cast throws when the thumb is not a GradientDrawable, and the exception is
				// ignored. mutate() keeps the color change off drawables shared with other seek
				// bars.
				GradientDrawable thumbDrawable = (GradientDrawable) mProgress.
						getThumb().mutate().getCurrent();
				thumbDrawable.setColor(color);
				setProgressBarColor(mProgress, color);

			}catch (Exception e){
			}
			try {
				// Set Thumb color
				GradientDrawable thumbDrawable = (GradientDrawable) mProgress
						.getThumb().mutate().getCurrent();
				thumbDrawable.setColor(color);
			}catch (Exception e){
			}

			setProgressBarColor(mProgress, color);

		}

	}


	/**
	 * Color precedence: tour color first, then theme color, then Color.WHITE. The tour color
	 * applies only when the current tour has "tour_color", the resource flag is true and
	 * Integer.parseInt succeeds. A value such as "#FF0000" is not a decimal int, so it falls
	 * through to the theme.
	 */
	private int getPlayerForegroundColor() {

		int color;

		Integer tourColor = null;

		String tourColorString = TourMLManager
				.getInstance().getProperty(
						TourMLManager.getInstance()
								.getCurrentTour(),
						"tour_color");

		if (tourColorString != null
				&& getResources()
				.getBoolean(
						R.bool.player_use_tour_color_for_mediacontroller_button_color)) {


			try{
				tourColor = Integer
						.parseInt(tourColorString);
			} catch (Exception e) {
			}

		}


		if (tourColor != null) {
			color = tourColor;
		} else if (ThemeManager.getInstance().getProperty(
				"theme_player_mediacontroller_color") != null) {

			Integer themeColor = ThemeManager.getInstance().getProperty(
                    "theme_player_mediacontroller_color");

			if (themeColor != null) {
				color = themeColor;
			} else {
				color = Color.WHITE;
			}

		} else {
			color = Color.WHITE;
		}

		return color;

	}

	/**
	 * Expects the progress drawable to be a LayerDrawable whose progressshape layer is a
	 * ClipDrawable. SRC_IN recolors only that filled layer, so the track layer keeps its own
	 * color.
	 */
	protected void setProgressBarColor(ProgressBar pb, int color) {
		LayerDrawable layerDrawable = (LayerDrawable) pb.getProgressDrawable();

		// SELECT YOUR LAYER
		Drawable drawableProgress = layerDrawable.findDrawableByLayerId(R.id.progressshape);
		((ClipDrawable) drawableProgress).setColorFilter(color, PorterDuff.Mode.SRC_IN);

	}


	/**
	 * Set the view that acts as the anchor for the control view. This can for example be a VideoView, or your Activity's main view.
	 *
	 * @param view The view to which to anchor the controller when it is visible.
	 */
	public void setAnchorView(View view) {
		mAnchor = view;
	}

	/**
	 * Show the controller on screen. It will go away automatically after mediaControlTimeout milliseconds of inactivity.
	 */
	public void show() {
		show(mediaControlTimeout);
	}

	/**
	 * Show the controller on screen. It will go away automatically after 'timeout' milliseconds of inactivity.
	 *
	 * @param timeout The timeout in milliseconds. Use 0 to show the controller
	 * until hide() is called.
	 */
	public void show(int timeout) {
		LOG.debug("Show media controller for " + timeout + " ms");
		// The anchor is cast to ViewGroup. The bottom-alignment rule takes effect only when the
		// anchor lays out its children as a RelativeLayout.
		if (!mShowing && mAnchor != null) {
			setProgress();

			if (mPlayButton != null) {
				mPlayButton.requestFocus();
			}

			RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			parameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			((ViewGroup) mAnchor).addView(this, parameters);
			mShowing = true;
		}
		
		// Runs on every call, even when the controller is already attached, so icons and
		// description visibility follow the player.
		updateStates();
		
		// Restarts the progress loop, which stops on its own when playback pauses.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		Message msg = mHandler.obtainMessage(FADE_OUT);
		// With timeout 0 no fade is scheduled, but a FADE_OUT queued by an earlier call is left in
		// place.
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}

		if (actionBar != null){
			actionBar.show();
		}
	}

	public boolean isShowing() {
		return mShowing && !mIsHiding;
	}

	/**
	 * Remove the controller from the screen.
	 */
	public void hide() {
		LOG.debug("Hide media controller");
		// On this early return the action bar is also left as it is.
		if (mAnchor == null || getResources().getBoolean(R.bool.player_always_show_mediacontroller) || forceKeepDisplaying) {
			return;
		}

		// The pending fade is cancelled even when the view is not attached.
		mHandler.removeMessages(FADE_OUT);

		if (mShowing && !mIsHiding) {
			mHandler.removeMessages(SHOW_PROGRESS);

			((ViewGroup) getParent()).removeView(this);
			mShowing = false;
			mIsHiding = false;
		}

		if (actionBar != null) {
			actionBar.hide();
		}
	}

	public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos;
			switch (msg.what) {
			case FADE_OUT:
				hide();
				break;
			case SHOW_PROGRESS:
				pos = setProgress();
				if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	};

	/** Updates the progress bar and time labels from the player position. **/
	public int setProgress() {
		// Returns 0 and leaves the UI unchanged while there is no player or a drag is in progress.
		if (mPlayer == null || mDragging) {
			return 0;
		}

		int position = -1;
		try {
			position = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			if (mProgress != null) {
				if (duration > 0) {
					// use long to avoid overflow
					long pos = 1000L * position / duration;
					mProgress.setProgress((int) pos);
				}
				int percent = mPlayer.getBufferPercentage();
				// The buffer percentage (0..100) is scaled by 10 to the seek bar's 0..1000 range.
				mProgress.setSecondaryProgress(percent * 10);
			}

			if (mEndTime != null)
				mEndTime.setText(stringForTime(duration));
			if (mCurrentTime != null)
				mCurrentTime.setText(stringForTime(position));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns -1 when getCurrentPosition threw.
		return position;
	}

	/**
	 * Return String for given time
	 *
	 * @param time
	 *            to format
	 * @return formated string from time
	 */
	public static String stringForTime(int time) {
		// Example: 3725000 ms is 3725 s, which becomes "1:02:05". 65000 ms becomes "01:05".
		// Minutes wrap at 60 only because hours are then shown.
		int totalSeconds = time / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		StringBuilder mFormatBuilder = new StringBuilder();
		Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	private void updatePausePlay() {
		if (mRoot == null)
			return;

		// Looks the button up again in mRoot instead of using mPlayButton, and makes it visible
		// before choosing the pause or play icon from isPlaying().
		ImageView mPauseButtonLocal = (ImageView) mRoot.findViewById(R.id.mediacontroller_playButton);
		if (mPauseButtonLocal == null)
			return;

		mPauseButtonLocal.setVisibility(View.VISIBLE);

		if (mPlayer != null && mPlayer.isPlaying()) {
			mPauseButtonLocal.setImageResource(R.drawable.mediacontroller_pause_selector);
		} else {
			mPauseButtonLocal.setImageResource(R.drawable.mediacontroller_play_selector);
		}

	}

	private void updateDescription() {
		if (mRoot == null) {
			return;
		}

		ImageView mDescriptionImage = (ImageView) mRoot.findViewById(R.id.mediacontroller_descriptionButton);
		if (mDescriptionImage == null) {
			return;
		}

		// Runs on every show(), so it overrides the visibility set by setDescriptionListener with
		// the player's hasDescription().
		if (mPlayer.hasDescription()) {
			mDescriptionImage.setVisibility(View.VISIBLE);
		} else {
			mDescriptionImage.setVisibility(View.GONE);
		}

	}

	public void doPauseResume() {
		if (mPlayer == null) {
			return;
		}

		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
		// Refreshes the icon at once, without waiting for the next show().
		updatePausePlay();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Any touch on the controller restarts the timer and consumes the event.
		show(mediaControlTimeout);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(mediaControlTimeout);
		// Returns false, so the trackball event continues to other handlers after the timer reset.
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Only the first ACTION_DOWN toggles playback. Repeats and ACTION_UP for these keys fall
		// through to the checks below.
		if (event.getRepeatCount() == 0
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
					|| keyCode == KeyEvent.KEYCODE_SPACE) {
				doPauseResume();
				show(mediaControlTimeout);
				return true;
			}
		}

		// Consumed on both down and up, and pauses only when the player is playing.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				updatePausePlay();
			}
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys pass through without resetting the auto-hide timer.
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			// Back and Menu hide on both down and up and are consumed.
			hide();
			return true;
		}
		show(mediaControlTimeout);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The description button is not disabled here.
		if (mPlayButton != null) {
			mPlayButton.setEnabled(enabled);
		}
		if (mProgress != null) {
			mProgress.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	/**
	 * Set the description button OnClickListener
	 *
	 * @param clickListener
	 *            The listener
	 */
	public void setDescriptionListener(View.OnClickListener clickListener) {

		if (mDescriptionButton == null) {
			return;
		}

		mDescriptionButton.setOnClickListener(clickListener);

		// A null listener also hides the button. A later updateStates() can show it again if the
		// player has a description.
		if (clickListener == null) {
			mDescriptionButton.setVisibility(View.GONE);
		} else {
			mDescriptionButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Set the description button resource
	 *
	 * @param resource
	 *            The resource
	 */
	public void setDescriptionResource(int resource) {

		if (mDescriptionButton == null) {
			return;
		}

		mDescriptionButton.setImageResource(resource);

	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		// Programmatic setProgress calls are ignored. Only user drags seek.
		if (!fromuser || mPlayer == null) {
			return;
		}

		mDragging = true;
		duration = mPlayer.getDuration();
		// Seeks on every change during a drag. Example: progress 250 with duration 120000 seeks to
		// 30000 ms.
		long newposition = (duration * progress) / 1000L;
		mPlayer.seekTo((int) newposition);
		if (mCurrentTime != null) {
			mCurrentTime.setText(stringForTime((int) newposition));
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {

		// Keep media controller shown during touch
		show(60 * 60 * 1000);

		if (mPlayer != null) {
			duration = mPlayer.getDuration();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// Must be cleared before setProgress(), or setProgress() would return at once without
		// updating.
		mDragging = false;
		setProgress();
		updatePausePlay();

		// Reset media controller timer when touch end
		show(mediaControlTimeout);
	}

	/**
	 * Times are in milliseconds, matching stringForTime, and getBufferPercentage is expected in
	 * 0..100 to match the times-10 scaling. hasDescription decides the description button's
	 * visibility.
	 */
	public interface MediaPlayerControl {

		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean hasDescription();

	}
}
