/*
 * Shows a waiting screen for the current stop of an itinerary, with optional HTML text, a
 * downloaded image, custom colors and a link to the stop named by the current stop's "poi_ref"
 * property. initStopActivity runs the steps in a fixed order, and loadStop must fill nextStop
 * before setupDescriptionAndNext decides whether the link is shown. The text link, and the image
 * when the tour has no chaining, both call openNext, which opens the next stop through
 * StopIntentFactory. The image comes in later through DownloadManager and persistence callbacks,
 * so it is set after the screen is already built.
 */
package com.aldenor.orpheodroidui.stop.next;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ui.FontTextView;

/**
 * Activity used to display a waiting screen during an itinerary, with a link
 * to the next stop.
 */
@SuppressWarnings("WeakerAccess") // To avoid warning with overridden classes
public class StopNextActivity extends StopActivity {

    /**
     * Keys of properties on the current stop (mStop), read through TourMLManager; the image key is
     * not read as a property but compared with each downloaded asset's usage.
     */
    protected final static String PROP_TEXT = "poi_next_text";
    protected final static String PROP_IMAGE = "poi_next_image";
    protected final static String PROP_SCALING_TYPE = "poi_next_scaling_type";
    protected final static String PROP_REF = "poi_ref";
    protected final static String PROP_BG_COLOR = "poi_next_bg_color";
    protected final static String PROP_TEXT_COLOR = "poi_next_text_color";
    protected final static String PROP_HIDE_BACK_BUTTON = "poi_next_hide_back_button";

    /**
     * Stop that the link and image open, looked up by loadStop; it stays null when the reference
     * property is missing or the lookup fails, which hides the link and makes openNext do nothing.
     */
    protected Stop nextStop;

    /**
     * Close system dialogs when the window loses focus in visioguide mode.
     *
     * @param hasFocus Has focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies only in visioguide mode with the resource flag set; each loss of window focus
        // then broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so that system dialogs opened over the
        // screen are closed.
        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button)) {
            // close system dialogs
            if (!hasFocus) {
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        }
    }

    /**
     * This allows to init the activity after it's creation.
     *
     * @param savedInstanceState The savedInstanceState given by the system at
     *                           the creation.
     */
    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        // Set content view
        setContentView(R.layout.stop_next);
        // Load next stop data
        loadStop();
        // Init actionBar
        setupActionBar();
        // Init description and next
        setupDescriptionAndNext();
        // Init Image and listener
        setupImage();
    }

    /**
     * Finishes the activity.
     */
    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * Starts the next stop's activity on top of this one without finishing it; it does nothing
     * when no next stop was resolved or the factory returns no intent.
     */
    protected void openNext() {
        if (nextStop != null) {
            Intent intent = StopIntentFactory.createStopActivityIntent( StopNextActivity.this, nextStop);
            if ( intent != null) {
                startActivity( intent);
            }
        }
    }

    /**
     * The next stop is looked up by id inside the current tour (mTour), using the value of the
     * current stop's reference property.
     */
    private void loadStop() {
        final String idStop = TourMLManager.getInstance().getProperty( mStop, PROP_REF);
        if (idStop != null) {
            nextStop = TourMLManager.getInstance().getStopById(mTour, idStop);
        }
    }

    private void setupImage() {
        final ImageView image = (ImageView) findViewById(R.id.stop_next_image);
        // Image taps open the next stop only when the tour has no chaining; the text link is wired
        // at all times.
        if (!ScenarioManager.hasChaining(mTour)) {
            image.setOnClickListener(view -> openNext());
        }

        // Image scaling type
        final String scaling = TourMLManager.getInstance().getProperty( mStop, PROP_SCALING_TYPE);
        // Only the value "crop", in any letter case, selects CENTER_CROP; a missing value or
        // anything else such as "fill" gives FIT_CENTER.
        if (scaling == null || !scaling.toLowerCase().equals( "crop")) {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Get persistence
        final IDataPersistence dataPersistence = new DataFilesPersistence( this);

        // Use DownloadManager to download image
        DownloadManager.getInstance().downloadStopAssets( this, mTour, mStop, dataPersistence,
                new DownloadAssetHandler() {
                    @Override
                    public void onStartDownload() {
                        // Nothing to do here
                    }

                    // Called for each downloaded asset of the stop; only the asset whose usage
                    // equals the image key is shown, and only its first source is used.
                    @Override
                    public void onDownloadedAsset(DownloadAsset downloadAsset) {
                        if (downloadAsset.getAssetRef().getUsage().equals( PROP_IMAGE) &&
                                downloadAsset.getAsset().getSourceList() != null &&
                                downloadAsset.getAsset().getSourceList().get( 0) != null) {

                            Source source = downloadAsset.getAsset().getSourceList().get( 0);
                            // Looks up the local record of the source by URI and decodes the file
                            // at its path into a bitmap for the image view.
                            dataPersistence.getSourceByUri( source.getUri(), new PersistenceHandler() {
                                @Override
                                public void onSuccessLoadSource(SourceDB sourceDB) {
                                    if (sourceDB != null) {
                                        Bitmap bmp = ImageFactory.createBitmapFromFilePath( 
                                                StopNextActivity.this,
                                                sourceDB.getFilePath());

                                        if (bmp != null) {
                                            image.setImageBitmap(bmp);
                                        } else {
                                            // A file that cannot be decoded is only logged, so the
                                            // image view keeps whatever the layout gave it.
                                            Log.d( getClass().getSimpleName(), "bmp is null");
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
    }

    private void setupActionBar() {
        // Home is always shown; the back button is hidden only when the stop has the
        // hide-back-button property.
        actionBar.displayHome(true);

        if (TourMLManager.getInstance().isProperty(mStop, PROP_HIDE_BACK_BUTTON)) {
            actionBar.displayBack(false);
        }
    }

    private void setupDescriptionAndNext() {
        FontTextView description = (FontTextView) findViewById(R.id.stop_next_text);
        final String text = TourMLManager.getInstance().getProperty(mStop, PROP_TEXT);
        if (text != null) {
            // The property text is read as HTML, so tags in it format the description; without
            // text the description view is removed from the layout.
            description.setText(Html.fromHtml(text));
        } else {
            description.setVisibility(View.GONE);
        }

        TextView next = (TextView) findViewById(R.id.stop_next_next);
        next.setOnClickListener(view -> openNext());

        // Color customization
        Integer bgColor = TourMLManager.getInstance().getColorProperty( mStop, PROP_BG_COLOR);
        // The background color goes on both the root layout and the link; on Lollipop and later it
        // tints the link's background drawable, and on older versions it replaces that drawable
        // with a flat color.
        if (bgColor != null) {
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.stop_next_root_layout);
            rootLayout.setBackgroundColor(bgColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                next.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            } else {
                next.setBackgroundColor(bgColor);
            }
        }

        Integer textColor = TourMLManager.getInstance().getColorProperty( mStop, PROP_TEXT_COLOR);
        if (textColor != null) {
            // One text color is used for both the description and the link.
            description.setTextColor(textColor);
            next.setTextColor(textColor);
        }

        // Set next poi title or remove link...
        if (nextStop != null) {
            // The link is labeled with the next stop's title and is removed when no next stop was
            // found.
            next.setText(nextStop.getTitle());
        } else {
            next.setVisibility(View.GONE);
        }
    }

    /**
     * This allows to release all the useful elements while the activity is paused, or not in
     * top of its tab stack.
     */
    @Override
    public void pause() {
        // Nothing to do
    }

    /**
     * This allows to resume the activity when it's selected in the tab activity.
     */
    @Override
    public void resume() {
        // Nothing to do
    }
}
