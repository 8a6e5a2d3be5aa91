/*
 * Shows a stop's images as a swipeable pager with a sliding description panel, styled from theme
 * values and the stop's own properties. initStopActivity binds the views, then loadData applies
 * colors and display flags, fetches the images list and installs an empty adapter; listeners are
 * attached and the first slide is set up before the download starts. Each downloaded image asset
 * is loaded from persistence, decoded, stored on every matching Image, and initSlideShow then
 * rebuilds the adapter's bitmaps on the UI thread. The images list, the adapter and
 * startPositionApplied are shared between these steps, and onDestroy recycles the decoded bitmaps.
 */
package com.aldenor.orpheodroidui.stop.slideshow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.GalleryActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopSlideShowActivity extends GalleryActivity implements SlidingUpPanelLayout.PanelSlideListener {

    private Logger LOG = LoggerFactory.getLogger(StopSlideShowActivity.class);

    /**
     * Int intent extra giving the page to open on; initSlideShow reads it with a default of 0 on
     * its first run only.
     */
    public static final String EXTRA_POSITION = "position";
    /**
     * Boolean intent extra, false by default; when true, loadData turns off full-screen display
     * and clears the scaling type after the stop properties have set them.
     */
    public static final String EXTRA_FORCE_IMAGE_TO_FIT = "EXTRA_FORCE_IMAGE_TO_FIT";

    private ImageView mBackground;
    private ImageViewPager mViewPager;
    private CircleIndicator mIndicator;
    private ImageView arrowLeft;
    private ImageView arrowRight;

    ImagePagerAdapter imagePagerAdapter;
    private IDataPersistence dataPersistence;
    private boolean forceImageToFit;
    /**
     * Set by the first initSlideShow run, so the rebuilds that follow each later download keep the
     * user's current page instead of jumping back to the start position.
     */
    private boolean startPositionApplied = false;

    /**
     * Defaults that apply when neither the theme nor the stop sets a value; loadData overrides
     * them in that order.
     */
    private boolean displayBubbles = true;
    private boolean displayArrows = false;


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In visioguide mode with the resource flag on, losing window focus broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS, which closes a system dialog that has opened over the
        // activity.
        if(VisioguideManager.isVisioguide(this)){
            if(getResources().getBoolean(R.bool.visio_disable_power_button)){
                if (!hasFocus) {
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

                    sendBroadcast(closeDialog);
                }
            }
        }

    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        super.initStopActivity(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.stop_slideshow);

        forceImageToFit = getIntent().getBooleanExtra(EXTRA_FORCE_IMAGE_TO_FIT, false);
        /**
         * Setup Views
         */
        mBackground = (ImageView) findViewById(R.id.stop_slideshow_background_imageview);
        mViewPager = (ImageViewPager)
                findViewById(R.id.stop_slideshow_viewpager);
        mIndicator = (CircleIndicator) findViewById(R.id.stop_slideshow_indicator);
        slidingContentDescription = (TextView) findViewById(R.id.stop_slideshow_sliding_content_textview);
        /** init sliding panel **/
        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.stop_slideshow_sliding_panel);
        slidingContent = (RelativeLayout) findViewById(R.id.stop_slideshow_sliding_content);
        slidingContentImage = (ImageView) findViewById(R.id.stop_slideshow_sliding_content_image);
        slidingContentScrollView = (ScrollView) findViewById(R.id.stop_slideshow_sliding_content_scroll_view);
        // Arrows
        arrowLeft = (ImageView) findViewById(R.id.stop_slideshow_arrow_left);
        arrowRight = (ImageView) findViewById(R.id.stop_slideshow_arrow_right);

        // Must come after the view lookups, because loadData colors slidingContent, the panel, the
        // description text and the arrow image, and sets the adapter on mViewPager.
        loadData();
        /**
         * Sliding panel
         */
        slidingUpPanelLayout.setOverlayed(true);
        slidingUpPanelLayout.setScrollableView(slidingContentScrollView);
        slidingUpPanelLayout.setScrollableViewHelper(new ScrollableViewHelper());
        slidingUpPanelLayout.addPanelSlideListener(this);
        // Each arrow moves one page; ViewPager clamps the index, so pressing left on page 0 stays
        // on page 0.
        arrowLeft.setOnClickListener((view) -> mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1));
        arrowRight.setOnClickListener((view) -> mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1));
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                LOG.debug("onPageSelected position " + position);
                onSlideChanged(position);            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        mViewPager.addOnPageChangeListener(pageChangeListener);
        // ViewPager does not fire onPageSelected for the page it starts on, so this call sets the
        // description and arrow states for page 0; images is already set by loadData.
        onSlideChanged(0);
        /**
         * Download
         */
        downloadStopSlideShowAssets();

    }

    private void loadData() {
        dataPersistence = new DataFilesPersistence(this);
        /** set the global background image **/
        String uri = ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image");
        if (uri == null) {
            uri = ThemeManager.getInstance().getAssetUri("theme_gallery_bg_image");
        }
        if (uri != null) {
            dataPersistence.getSourceByUri(uri,
                    new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB s) {
                            // A missing source or a file that cannot be decoded leaves the
                            // background as it is.
                            if (s == null) {
                                return;
                            }
                            Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopSlideShowActivity.this, s.getFilePath());
                            if (bmp != null) {
                                mBackground.setImageBitmap(bmp);
                            }
                        }
                    });
        }

        /** set the image description background color **/
        if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color") != null) {
            slidingContent.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color"));
        }

        /** set the gallery background color **/
        if (ThemeManager.getInstance().getProperty("theme_gallery_bg_color") != null) {
            slidingUpPanelLayout.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_gallery_bg_color"));
        }

        /** set the image description text color **/
        if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color") != null) {
            slidingContentDescription.setTextColor(
                    ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color"));
            // The panel's arrow icon is tinted with the same color as the description text.
            slidingContentImage.setColorFilter(ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color"));
        }

        /** set the gallery_display_bubbles from theme **/
        if (ThemeManager.getInstance().getPropertyString("gallery_display_bubbles") != null) {
            // Boolean.parseBoolean is false for anything other than "true" in any case, so a value
            // such as "yes" hides the bubbles.
            displayBubbles = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles"));
        }

        /** set the gallery_display_arrows from theme **/
        if (ThemeManager.getInstance().getPropertyString("gallery_display_arrows") != null) {
            displayArrows = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_arrows"));
        }
        /** Override gallery_display_bubbles and gallery_display_arrows from Stop Properties **/
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            // Stop properties win over the theme; names match case-insensitively, and if a name
            // appears twice the last value wins.
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("gallery_display_bubbles")) {
                    displayBubbles = Boolean.parseBoolean(property.getProperty());
                } else if (property.getName().equalsIgnoreCase("gallery_display_arrows")) {
                    displayArrows = Boolean.parseBoolean(property.getProperty());
                }
            }
        }

        /** Getting Images **/
        images = TourMLManager.getInstance().getImages(mTour, mStop);

        // The adapter starts with no bitmaps so the pager is attached at once; a tap on a slide
        // toggles the description panel.
        imagePagerAdapter = new ImagePagerAdapter(new ArrayList<Bitmap>(), this::onSlideClicked);

        String fullScreen = TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen");
        // Only "true" in any case turns full-screen on; a missing or other value turns it off.
        if (fullScreen != null && fullScreen.toLowerCase().equals("true")) {
            imagePagerAdapter.setImageFullScreen(true);
        } else {
            imagePagerAdapter.setImageFullScreen(false);
        }
        String scaleType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
        if (scaleType != null) {
            imagePagerAdapter.setImageScalingType(scaleType);
        }
        // Applied last so the intent extra overrides both stop settings above.
        if (forceImageToFit) {
            imagePagerAdapter.setImageFullScreen(false);
            imagePagerAdapter.setImageScalingType(null);
        }
        mViewPager.setAdapter(imagePagerAdapter);
    }

    private void downloadStopSlideShowAssets() {
        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                // Assets whose usage is not "image" (for example audio) are ignored here.
                if (!downloadAsset.getAssetRef().getUsage().equals("image")) {

                    return;
                }
                if (downloadAsset.getAsset().getSourceList() != null && downloadAsset.getAsset().getSourceList().get(0) != null) {
                    // Only the asset's first source is looked up in persistence to find the local
                    // file.
                    dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB s) {
                            if (s == null) {
                                return;
                            }
                            Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopSlideShowActivity.this, s.getFilePath());
                            if (bmp == null) {
                                return;
                            }
                            for (Image image : images) {
                                // Matched by asset id, so every Image with that id receives the
                                // same decoded bitmap.
                                if (image.id.equals(downloadAsset.getAsset().getId())) {
                                    image.bitmap = bmp;
                                }
                            }
                            // initSlideShow changes views, so it is posted to the UI thread; it
                            // runs once for each image that downloads.
                            runOnUiThread(() -> initSlideShow());
                        }
                    });
                }
            }

            @Override
            public void onStartDownload() {

            }
        });

    }

    /**
     * Runs once per downloaded image, so the adapter is rebuilt each time and the start position
     * applied only on the first run; images not yet downloaded pass a null bitmap at their index, which keeps slide
     * positions aligned with images.
     */
    private void initSlideShow() {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (Image image : images) {
            // The null bitmaps of images not yet downloaded keep their place in the list.
            bitmaps.add(image.bitmap);
        }
        imagePagerAdapter.setBitmaps(bitmaps);
        // Without this notification the pager keeps showing the old pages.
        imagePagerAdapter.notifyDataSetChanged();
        // The indicator is linked only for two or more images with bubbles on; a single image
        // hides it, since one dot has no use.
        if (images.size() > 1 && displayBubbles) {
            mIndicator.setViewPager(mViewPager);
        } else {
            mIndicator.setVisibility(View.INVISIBLE);
        }
        // Arrows follow the same rule: two or more images and the arrows flag on.
        if (images.size() > 1 && displayArrows) {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
        } else {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        }
        if (!startPositionApplied) {
            startPositionApplied = true;
            mViewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
        }
    }

    @Override
    public void pause() {

    }

    protected void onSlideChanged(int position) {
        updateDescription(position);
        // Example with 3 images: page 0 disables left, page 2 disables right, page 1 enables both;
        // the null check covers a call made before the arrows are bound.
        if (arrowLeft != null && arrowRight != null) {
            arrowLeft.setEnabled(position != 0);
            arrowRight.setEnabled(position != (images.size() - 1));
        }
        if (imagePagerAdapter != null) {
            // Resets the scale of the image at the page now shown, so it is displayed at its
            // initial scale.
            imagePagerAdapter.resetScaleImage(position);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // analytics
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_slideshow), getResources().getString(R.string.analytics_screen_poi_slideshow));
    }

    @Override
    public void resume() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles every decoded bitmap; after this they can no longer be drawn, so no view may
        // use them later.
        if (images != null) {
            for (Image image : images) {
                if (image.bitmap != null) {
                    image.bitmap.recycle();
                }
            }
        }
    }

    protected void onSlideClicked(View view) {
        // Any visibility other than INVISIBLE, such as GONE, is treated as shown and switched to
        // INVISIBLE.
        if (slidingContent.getVisibility() == View.INVISIBLE) {
            slidingContent.setVisibility(View.VISIBLE);
        } else {
            slidingContent.setVisibility(View.INVISIBLE);
        }
    }

    public void onPanelSlide(View panel, float slideOffset) {

    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        // Reads the layout's current state; expanded flips the panel arrow by 180 degrees and
        // other states such as dragging leave it unchanged.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingContentImage.setRotation(180);
        } else if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingContentImage.setRotation(0);
            // Scrolls the description back to the top on collapse, so the next expand starts at
            // the beginning of the text.
            slidingContentScrollView.scrollTo(0, 0);
        }
    }

}
