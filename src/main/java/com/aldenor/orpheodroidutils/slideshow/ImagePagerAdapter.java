/*
 * Pager adapter that builds a new zoomable image view for each page and keeps the built views by
 * position, so listener changes and zoom resets reach pages already shown. Each view feeds its
 * touches to a pinch detector, which clamps its own zoom, and to a gesture detector that turns
 * taps into clicks and passes flings on. The listeners are read from the adapter when events
 * arrive.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * One zoomable (pinch) picture per page. A tap calls the click listener, a fling the fling
 * listener, and zooming the scale listener.
 */
public class ImagePagerAdapter extends PagerAdapter {

	/**
	 * Zoom stays between 1x, so a picture never shrinks below its page, and this value.
	 */
	private static final float MAX_SCALE = 4f;

	public interface OnScaleChangedListener {
		void onScaleChange(float scaleFactor, float focusX, float focusY);
	}

	public interface OnSingleFlingListener {
		/** True when the fling was handled. */
		boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}

	/**
	 * May be null, which counts as zero pages.
	 */
	private List<Bitmap> bitmaps;
	private View.OnClickListener onClickListener;
	private OnScaleChangedListener onScaleChangedListener;
	private OnSingleFlingListener onSingleFlingListener;
	private boolean imageFullScreen;
	private String imageScalingType;
	private final SparseArray<ZoomImageView> pages = new SparseArray<>();

	public ImagePagerAdapter(List<Bitmap> bitmaps) {
		this(bitmaps, null, null);
	}

	public ImagePagerAdapter(List<Bitmap> bitmaps, View.OnClickListener onClickListener) {
		this(bitmaps, onClickListener, null);
	}

	public ImagePagerAdapter(List<Bitmap> bitmaps, View.OnClickListener onClickListener, OnScaleChangedListener onScaleChangedListener) {
		this.bitmaps = bitmaps;
		this.onClickListener = onClickListener;
		this.onScaleChangedListener = onScaleChangedListener;
	}

	public List<Bitmap> getBitmaps() {
		return bitmaps;
	}

	public void setBitmaps(List<Bitmap> bitmaps) {
		// The adapter is not notified here; notifyDataSetChanged rebuilds every page because
		// getItemPosition gives POSITION_NONE.
		this.bitmaps = bitmaps;
	}

	/** Without a scaling type, a full-screen picture fills its page (cropped), else it fits in. */
	public void setImageFullScreen(boolean imageFullScreen) {
		this.imageFullScreen = imageFullScreen;
	}

	/** "crop" (or "center crop") fills the page; any other value fits the picture in; null: see setImageFullScreen. */
	public void setImageScalingType(String imageScalingType) {
		this.imageScalingType = imageScalingType;
	}

	public String getImageScalingType() {
		return imageScalingType;
	}

	public void setOnSingleFlingListener(OnSingleFlingListener onSingleFlingListener) {
		this.onSingleFlingListener = onSingleFlingListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		// Applied to built pages too, since instantiateItem reads the field only for new ones.
		for (int i = 0; i < pages.size(); i++)
			pages.valueAt(i).setOnClickListener(onClickListener);
	}

	/** Zooms the picture of that page, if it is built, back out. */
	public void resetScaleImage(int position) {
		ZoomImageView page = pages.get(position);
		if (page != null)
			page.resetScale();
	}

	private ImageView.ScaleType getScaleType() {
		if (imageScalingType != null)
			return imageScalingType.toLowerCase().contains("crop") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER;
		return imageFullScreen ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ZoomImageView page = new ZoomImageView(container.getContext());
		page.setScaleType(getScaleType());
		// The bitmap at that index may be null; the page then shows no image.
		page.setImageBitmap(bitmaps.get(position));
		page.setOnClickListener(onClickListener);
		container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pages.put(position, page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// Removed only if still mapped to this view, so a newer page registered at the same
		// position is not dropped.
		if (pages.get(position) == object)
			pages.remove(position);
	}

	@Override
	public int getCount() {
		return bitmaps == null ? 0 : bitmaps.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** Pages are rebuilt on notifyDataSetChanged, so bitmaps that arrive later are shown. */
	@Override
	public int getItemPosition(Object object) {
		// This also resets every page's zoom, because new views start at scale 1.
		return POSITION_NONE;
	}

	private class ZoomImageView extends ImageView {
		private final ScaleGestureDetector scaleDetector;
		private final GestureDetector gestureDetector;
		/**
		 * Total zoom kept across pinches; each onScale multiplies it by the step factor.
		 */
		private float scale = 1f;

		ZoomImageView(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Example: at 3x a step factor of 1.5 gives 4.5, clamped to 4; a factor of 0.2
					// gives 0.6, clamped to 1.
					scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
					setPivotX(detector.getFocusX());
					setPivotY(detector.getFocusY());
					setScaleX(scale);
					setScaleY(scale);
					// The listener gets the raw step factor and focus, not the clamped total.
					if (onScaleChangedListener != null)
						onScaleChangedListener.onScaleChange(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					return true;
				}
			});
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					// Confirmed taps wait until a double tap is ruled out; performClick runs the
					// page's OnClickListener.
					return performClick();
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return onSingleFlingListener != null && onSingleFlingListener.onFling(e1, e2, velocityX, velocityY);
				}
			});
		}

		void resetScale() {
			// The pivot stays where the last pinch put it; only the scale goes back.
			scale = 1f;
			setScaleX(1f);
			setScaleY(1f);
		}

		/**
		 * Lint's click-accessibility warning is suppressed; clicks go through performClick in the
		 * tap handler.
		 */
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// a pinch belongs to the picture, a one-finger swipe to the pager
			getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1);
			// Both detectors see every event, so a pinch and a tap or fling are recognised from
			// the same stream.
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
			// Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
			// this view.
			return true;
		}
	}
}
