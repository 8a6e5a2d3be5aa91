/*
 * Shows a popup when a stop is triggered and reports the user's choice through a local broadcast.
 * newInstance packs the stop's keycode, display flag, title, id and pictogram uri into an intent.
 * onCreate reads these back, resolves the stop in the current tour, builds one of two layouts
 * chosen by a resource flag, plays a custom or default sound and binds to TriggeringService. As an
 * observer of that service the popup closes itself when the stop's trigger is exited. Play sends
 * RESULT_OK with the stop id, while close or cancel sends RESULT_CANCELED; both finish the
 * activity.
 */
package com.aldenor.orpheodroidui.triggering;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.triggering.observers.ITriggeringServiceObserver;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.ImageFactory;

public class TriggerPopupActivity extends AppCompatActivity implements ITriggeringServiceObserver, ServiceConnection {

    /***********
     * MEMBERS *
     ***********/
    private static final String PROPERTY_KEY_POPUP_MESSAGE = "poi_triggering_popup_message";
    public static final String EXTRA_STOP_ID = "EXTRA_STOP_ID";
    private static final String EXTRA_KEYCODE = "EXTRA_KEYCODE";
    private static final String EXTRA_IMAGE_SOURCE_URI = "EXTRA_IMAGE_SOURCE_URI";
    private static final String EXTRA_DISPLAY_KEYCODE = "EXTRA_DISPLAY_KEYCODE";
    private static final String EXTRA_STOP_TITLE = "EXTRA_STOP_TITLE";
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    /**
     * Action of the local broadcast sent by every exit: RESULT_OK with EXTRA_STOP_ID from play,
     * RESULT_CANCELED without a stop id from close, cancel or a trigger exit.
     */
    public static final String BROADCAST_TRIGGER_POPUP_FINISH = "BROADCAST_TRIGGER_POPUP_FINISH";

    /**
     * Read from the intent in onCreate; identifies the stop in the play broadcast and filters
     * exitTrigger events.
     */
    private String stopId;
    /**
     * Set once the service connects and cleared on disconnect; onDestroy unregisters through it
     * only when set.
     */
    private TriggeringService.TriggeringBinder triggeringBinder;
    /**
     * Created only when the stop has its own trigger audio; onDestroy stops and releases it.
     */
    private MediaPlayer alertMediaPlayer;
    private DataFilesPersistence dataPersistence;

    /**
     * Kept as a field so the asynchronous source callback can reach it.
     */
    private ImageView imgThumbnail;

    /*******************
     * PUBLIC UTILTIES *
     *******************/

    public static Intent newInstance(Context context, Tour currentTour, Stop stop) {

        //  Get the stop keycode
        String keycode = null;
        boolean displayKeycode = false;
        if (stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {

            // For the keycode the last matching property in list order wins, so "keycode" 7
            // followed by "poi_keycode" 12 gives 12. parseBoolean yields true only for "true" in
            // any case; anything else gives false.
            for (Property property : stop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")) {
                    keycode = property.getProperty();
                }
                if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
                    displayKeycode = Boolean.parseBoolean(property.getProperty());
                }
            }


        }

        //  Get the stop pictogram
        Source sourcePictogram = null;
        if (currentTour.getAssetList() != null) {
            // Tour assets form the outer loop, so when several accepted refs of the stop match,
            // the asset coming last in the tour list wins, and only that asset's first source is
            // used.
            for (Asset asset : currentTour.getAssetList()) {

                if (stop != null && stop.getAssetRefList() != null) {
                    for (AssetRef assetRef : stop.getAssetRefList()) {

                        if (assetRef.getUsage().equals("poi_thumbnail") || assetRef.getUsage().equals("group_image") || assetRef.getUsage().equals("list_item_image")) {

                            if (asset.getId().equals(assetRef.getId())) {
                                sourcePictogram = asset.getSourceList().get(0);
                            }
                        }
                    }
                }
            }
        }


        Intent intent = new Intent(context, TriggerPopupActivity.class);
        intent.putExtra(EXTRA_KEYCODE, keycode);
        intent.putExtra(EXTRA_DISPLAY_KEYCODE, displayKeycode);
        // Without a stop the intent carries no title or id, so onCreate reads a null stop id.
        if (stop != null) {
            intent.putExtra(EXTRA_STOP_TITLE, stop.getTitle());
            intent.putExtra(EXTRA_STOP_ID, stop.getId());
        }

        if (sourcePictogram != null) {
            intent.putExtra(EXTRA_IMAGE_SOURCE_URI, sourcePictogram.getUri());
        }

        return intent;

    }

    /**********************
     * CTOR & LIFE CYCLES *
     **********************/

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the views created later use it; the old
        // layout keeps the activity's declared theme.
        if (!getResources().getBoolean(R.bool.trigger_popup_use_old_layout)) {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        //  Init
        dataPersistence = new DataFilesPersistence(this);

        //  Get the stop to display
        stopId = getIntent().getStringExtra(EXTRA_STOP_ID);
        // The stop is looked up in the tour current at display time, not in the tour passed to
        // newInstance.
        Tour currentTour = TourMLManager.getInstance().getCurrentTour();
        Stop stop = TourMLManager.getInstance().getStopById(currentTour, stopId);

        //  Init content
        initContentView(stop);

        //  Play trigger sound
        playTriggerSound(currentTour, stop);

        // prevent automatic closing when touching outside of dialog
        setFinishOnTouchOutside( false );

        // bind to the triggering service to receive trigger events
        Intent intent = new Intent(this, TriggeringService.class);
        // BIND_AUTO_CREATE creates the service if needed, but registration waits for
        // onServiceConnected, so trigger exits before the connection are not seen.
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    private void cancelPopup () {
        Intent intent = new Intent(BROADCAST_TRIGGER_POPUP_FINISH);
        intent.putExtra(EXTRA_RESULT, RESULT_CANCELED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        finish();
    }

    /******************************
     * PRIVATES: Layout & display *
     ******************************/

    private void initContentView(Stop stop) {
        // Reads the same resource flag as onCreate's theme choice, so layout and theme stay
        // paired. Each layout wires its own buttons before the shared views below are looked up.
        if (getResources().getBoolean(R.bool.trigger_popup_use_old_layout)) {
            setContentView(R.layout.activity_trigger_popup_old);
            initOldUI();
        } else {
            setContentView(R.layout.activity_trigger_popup);
            initNewUI();
        }

        //  Get UI elements
        TextView txtTitle = findViewById(R.id.popup_triggering_txt_title);
        final TextView txtDescription = findViewById(R.id.popup_triggering_txt_description);

        //  If the POI has a custom message, display it
        String message = TourMLManager.getInstance().getProperty(stop, PROPERTY_KEY_POPUP_MESSAGE);
        if (message == null || message.isEmpty()) {
            //  Else display standard message
            txtTitle.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "triggering_popup_title"));
            String keycode = getIntent().getStringExtra(EXTRA_KEYCODE);
            boolean displayKeycode = getIntent().getBooleanExtra(EXTRA_DISPLAY_KEYCODE, false);
            String stopTitle = getIntent().getStringExtra(EXTRA_STOP_TITLE);


            // With keycode "12" and title "Fountain" the text is "12 - Fountain" whenever the
            // resource flag or the stop's display flag is set. Otherwise only "Fountain" shows,
            // and with no title the layout's own text stays.
            if (keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
                txtDescription.setText(keycode + " - " + stopTitle);

            } else if (keycode != null && displayKeycode) {
                txtDescription.setText(keycode + " - " + stopTitle);

            } else if (stopTitle != null) {
                txtDescription.setText(stopTitle);

            }
        } else {
            //  Display the custom message
            txtTitle.setText("");
            // A non-empty custom message replaces both texts: the title is blanked and the message
            // fills the description.
            txtDescription.setText(message);
        }

        //  Apply text color
        Integer textColor = ThemeManager.getInstance().getProperty("theme_popup_text_color");
        // Without a theme color the layout's text colors stay.
        if (textColor != null) {
            txtDescription.setTextColor(textColor);
            txtTitle.setTextColor(textColor);
        }

        ViewGroup content = findViewById(R.id.popup_triggering_layout_content);
        content.setBackgroundColor(ThemeManager.getInstance().getColor("theme_popup_bg_color", android.graphics.Color.BLACK));

        // Image
        imgThumbnail = findViewById(R.id.popup_triggering_img_thumbnail);
        // Hidden by default so a missing pictogram takes no space. It is shown before loading so
        // the bitmap appears once the source resolves, and it stays blank if the file cannot be
        // decoded.
        imgThumbnail.setVisibility(View.GONE);
        String imageUri = getIntent().getStringExtra(EXTRA_IMAGE_SOURCE_URI);
        if (imageUri != null) {
            imgThumbnail.setVisibility(View.VISIBLE);

            dataPersistence.getSourceByUri(imageUri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    Bitmap b = ImageFactory.createBitmapFromFilePath(TriggerPopupActivity.this, source.getFilePath());
                    if (b != null)
                        imgThumbnail.setImageBitmap(b);
                }
            });
        }
    }

    private void initNewUI() {
        ViewGroup content = findViewById(R.id.popup_triggering_layout_content);
        // Tapping anywhere on the content counts as play.
        content.setOnClickListener(this::onPlayStopClicked);

        //  Init close button
        Integer btnBackground = ThemeManager.getInstance().getProperty("theme_close_button_bg_color");
        if (btnBackground == null) {
            btnBackground = android.graphics.Color.BLACK;
        }
        Integer btnForeground = ThemeManager.getInstance().getProperty("theme_close_button_fg_color");
        if (btnForeground == null) {
            btnForeground = android.graphics.Color.WHITE;
        }

        ImageView ivBtnClose = findViewById(R.id.popup_triggering_btn_close);
        ivBtnClose.setColorFilter(btnForeground);
        ivBtnClose.setOnClickListener(v -> cancelPopup());

        //  Init the close button background
        Drawable background = ivBtnClose.getBackground();
        // Only these three drawable types are recolored; any other background keeps its own color.
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(btnBackground);
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(btnBackground);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(btnBackground);
        }

        //  Set play button color
        int defaultColor = getResources().getColor(R.color.popup_bg_color);
        // Falls back to the popup_bg_color resource when the theme defines no play button color.
        Integer playBtnColor = ThemeManager.getInstance().getColor("theme_popup_play_button", defaultColor);

        ((ImageView) findViewById(R.id.popup_triggering_img_play)).setColorFilter(playBtnColor);

        //  Set the background image
        final ImageView imgBackground = findViewById(R.id.popup_triggering_img_background);

        // Without a theme background asset the layout's image stays; a null source or an
        // undecodable file is ignored.
        if (ThemeManager.getInstance().getAssetUri("theme_popup_bg_image") != null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_popup_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source == null) {
                        return;
                    }

                    Bitmap bitmap = ImageFactory.createBitmapFromFilePath(TriggerPopupActivity.this, source.getFilePath());
                    if (bitmap != null) {
                        imgBackground.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    private void initOldUI () {
        //  Set 'ok' button & cancel text & event
        TextView txtOk = findViewById(R.id.popup_ok);
        txtOk.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "triggering_popup_ok"));
        txtOk.setOnClickListener(this::onPlayStopClicked);
        TextView txtCancel = findViewById(R.id.popup_cancel);
        txtCancel.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "triggering_popup_cancel"));
        txtCancel.setOnClickListener(v -> cancelPopup());

        //  Apply color to buttons
        int color = ThemeManager.getInstance().getColor("theme_popup_buttons_color", getResources().getColor(R.color.popup_bg_color));
        // Pressed, focused and selected states use the variant Color.alterColor returns for 0.8.
        int alterColor = Color.alterColor(color, 0.8f);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(alterColor));
        states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(alterColor));
        states.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(alterColor));
        // StateListDrawable picks the first entry whose states match, so the empty state set must
        // come last as the fallback; added first, it would match every state.
        states.addState(new int[] { }, new ColorDrawable(color));
        txtOk.setBackground(states);

        // Each button gets its own StateListDrawable because a drawable holds one callback and one
        // current state, so sharing it would tie the two buttons' pressed looks together.
        StateListDrawable states2 = new StateListDrawable();
        states2.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(alterColor));
        states2.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(alterColor));
        states2.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(alterColor));
        states2.addState(new int[] { }, new ColorDrawable(color));
        txtCancel.setBackground(states2);

        //  Apply color to text elements
        int textColor = ThemeManager.getInstance().getColor("theme_popup_text_color", android.graphics.Color.WHITE);
        txtOk.setTextColor(textColor);
        txtCancel.setTextColor(textColor);
        findViewById(R.id.popup_title_line).setBackgroundColor(textColor);
        findViewById(R.id.popup_buttons_horizontal_line).setBackgroundColor(textColor);
        findViewById(R.id.popup_buttons_vertical_line).setBackgroundColor(textColor);
    }

    /*********************
     * PRIVATES: Trigger *
     *********************/

    private void playTriggerSound(final Tour currentTour, final Stop stop) {
        //  Do nothing if airplane mode is ON
        if (Connection.isAirplaneModeOn(this)) {
            return;
        }

        //  If the stop has a custom trigger audio
        Source audioStopSource = TourMLManager.getInstance().getSource(currentTour, stop, "poi_triggering_audio");
        // A source found for the stop under "poi_triggering_audio" takes priority over the system
        // notification sound.
        if (audioStopSource != null) {
            //  Play the custom trigger audio
            dataPersistence.getSourceByUri(audioStopSource.getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    String sourcePath = source.getFilePath();

                    //  Play audio
                    try {
                        alertMediaPlayer = new MediaPlayer();
                        alertMediaPlayer.setDataSource(sourcePath);
                        // prepare is synchronous, so start runs only once the file is ready; any
                        // failure, such as an unreadable path, is printed and the popup stays
                        // silent.
                        alertMediaPlayer.prepare();
                        alertMediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // play default alert sound.
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(this, notification);
                // Any failure, including a null ringtone from getRingtone, is caught and printed.
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Shared by the old layout's OK button and the new layout's content click.
     */
    private void onPlayStopClicked(View ignore) {
        Intent intent = new Intent(BROADCAST_TRIGGER_POPUP_FINISH);
        intent.putExtra(EXTRA_STOP_ID, stopId);
        intent.putExtra(EXTRA_RESULT, RESULT_OK);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (alertMediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player never reached a prepared or
                // started state, for example after prepare failed. It is ignored so that release
                // still runs.
                alertMediaPlayer.stop();
            } catch (IllegalStateException ignore) { }
            alertMediaPlayer.release();
        }

        // un-register from TriggeringServiceObserver
        if ( triggeringBinder != null ) {
            // Unregistering first means the service no longer holds this destroyed activity as an
            // observer.
            triggeringBinder.unRegisterObserver(this);
        }

        try {
            // unbindService throws IllegalArgumentException when the activity is not bound, which
            // is ignored here.
            unbindService(this);
        } catch (Exception ignore) { }
    }

    /**************************
     * TRIGGERING LIVE CYCLES *
     **************************/

    /*
     * Notify that given trigger is exited.
     */
    @Override
    public void exitTrigger(Trigger trigger) {
        // Exits of other stops' triggers are ignored; only leaving the displayed stop closes the
        // popup, reported as a cancel.
        if ( !trigger.stop.getId().equals( stopId) ) {
            return;
        }
        cancelPopup();
    }

    @Override
    public boolean triggerStop(Trigger trigger) {
        // do nothing in this observer
        return false;
    }

    /*******************************
     * TRIGGERING SERVICE TRACKING *
     *******************************/

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        triggeringBinder = (TriggeringService.TriggeringBinder) service;
        if ( triggeringBinder == null ) {
            return;
        }

        // registering as an observer to get TriggeringService events
        triggeringBinder.registerObserver(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Cleared so that onDestroy does not unregister through the binder of a lost connection.
        triggeringBinder = null;
    }
}
