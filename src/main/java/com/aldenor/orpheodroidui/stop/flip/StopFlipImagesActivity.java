/*
 * Shows a stop as two images that flip into each other on a swipe, with a sliding panel underneath
 * for the description. initStopActivity binds the views, loads an optional themed background, sets
 * up the panel and then starts downloading the stop's assets. When every asset is on disk, the
 * download callback looks for a stop background image, fills the inherited images list from
 * TourMLManager and, on the main thread, hides the spinner and calls initFlipImages.
 * initFlipImages loads the two bitmaps and attaches swipe listeners that run FlipAnimator on the
 * shared container and switch the description between index 0 and 1.
 */
package com.aldenor.orpheodroidui.stop.flip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.GalleryActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class StopFlipImagesActivity extends GalleryActivity {

    /**
     * Created in initStopActivity and reused by every source lookup, including the ones made later
     * from the download and flip callbacks, so it has to exist before downloadStopAssets is
     * called.
     */
    private IDataPersistence dataPersistence;

    private ImageView mBackground;

    /**
     * The two faces of the flip. Each face's swipe listeners pass the touched face to FlipAnimator
     * first and the other face second.
     */
    private ImageView mFlipImage1;
    private ImageView mFlipImage2;

    /**
     * Shown during setup and hidden only once all stop assets have been downloaded.
     */
    private ProgressBar mProgressBar;
    /**
     * Container that runs the flip animation, so both faces move as one.
     */
    private RelativeLayout layoutAnimation;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (VisioguideManager.isVisioguide(this)) {
            // In visioguide mode with the resource flag set, losing window focus broadcasts
            // ACTION_CLOSE_SYSTEM_DIALOGS, so a system dialog that took the focus gets closed.
            if( getResources().getBoolean(R.bool.visio_disable_power_button) && !hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }
    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        super.initStopActivity(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.stop_flip_images);

        mBackground = findViewById(R.id.stop_flip_images_background_imageview);

        mProgressBar = findViewById(R.id.progressBarFilpImage);

        // The sliding-panel fields are inherited rather than declared here; this activity fills
        // them from its own layout ids.
        slidingUpPanelLayout = findViewById(R.id.stop_flip_images_sliding_panel);
        slidingContent = findViewById(R.id.stop_flip_images_sliding_content);
        slidingContentImage = findViewById(R.id.stop_flip_images_sliding_content_image);
        slidingContentScrollView = findViewById(R.id.stop_flip_images_sliding_content_scroll_view);
        slidingContentDescription = findViewById(R.id.stop_flip_images_sliding_content_textview);
        layoutAnimation = findViewById(R.id.stop_flip_images_animation_layout);
        mFlipImage1 = findViewById(R.id.stop_flip_images_image_1);
        mFlipImage2 = findViewById(R.id.stop_flip_images_image_2);
        // The spinner stays up until onDownloadedAllAssets posts its work to the main thread.
        mProgressBar.setVisibility(View.VISIBLE);

        dataPersistence = new DataFilesPersistence(this);

        // Both this handler and the stop's "background_image" handler write mBackground, so
        // whichever finishes last decides the background. The stop's background is only requested
        // after the download.
        if (ThemeManager.getInstance().getAssetUri("theme_player_flip_images_bg_image") != null) {

            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_flip_images_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source != null) {
                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopFlipImagesActivity.this, source.getFilePath());
                        if(bmp != null){
                            mBackground.setImageBitmap(bmp);
                        }
                        else {
                            Log.d(getClass().getSimpleName(), "bmp is null");
                        }
                    }
                }
            });
        }
        // Theme properties go straight into the colour setters, so they must hold colour ints.
        // When a property is null, the layout's default colour is kept.
        if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color") != null) {
            slidingContent.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color"));
        }
        if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color") != null) {
            slidingContentDescription.setTextColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color"));
        }

        slidingUpPanelLayout.setOverlayed(true);
        slidingUpPanelLayout.setScrollableView(slidingContentScrollView);
        slidingUpPanelLayout.setScrollableViewHelper(new ScrollableViewHelper());
        // The arrow image turns 180 degrees when the panel expands and back when it collapses.
        // Collapsing also scrolls the description to the top, so the next expand starts at its
        // beginning.
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The checks read the layout's current state instead of newState. Other states,
                // such as dragging, change nothing.
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingContentImage.setRotation(180);
                }
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingContentImage.setRotation(0);
                    slidingContentScrollView.scrollTo(0, 0);
                }
            }
        });

        // Flip images are set up only from onDownloadedAllAssets, after every stop asset is on
        // disk.
        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {

            }

            @Override
            public void onDownloadedAllAssets() {
                List<Asset> assets = new ArrayList<>();
                if (mStop.getAssetRefList() != null) {
                    // Each asset ref of the stop is matched by id against every asset of the tour,
                    // so the work grows with refs times assets.
                    for (AssetRef ref : mStop.getAssetRefList()) {
                        for (Asset asset : mTour.getAssetList()) {
                            if (ref.getId().equals(asset.getId())) {
                                if (ref.getUsage().equals("image")) {
                                    if (asset.getId().equals(ref.getId())) {
                                        assets.add(asset);
                                    }
                                }
                                if (ref.getUsage().equals("background_image")) {
                                    if (asset.getSourceList() != null) {
                                        // Only the first source of a background asset is used. Its
                                        // file is decoded and shown as the background.
                                        if (asset.getSourceList().get(0) != null) {
                                            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                                                @Override
                                                public void onSuccessLoadSource(SourceDB source) {
                                                    if (source != null) {
                                                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopFlipImagesActivity.this,source.getFilePath());
                                                        if(bmp != null){
                                                            mBackground.setImageBitmap(bmp);
                                                        }
                                                        else {
                                                            Log.d(getClass().getSimpleName(), "bmp is null");
                                                        }
                                                    }
                                                }
                                            });

                                        }
                                    }

                                }
                            }
                        }
                    }
                }

                // images is filled from TourMLManager rather than from the loop above, and
                // initFlipImages reads it, so this assignment must come before the post below.
                StopFlipImagesActivity.this.images = TourMLManager.getInstance().getImages(mTour, mStop);
                // This callback can run off the main thread, so the view changes are posted to the
                // UI thread.
                runOnUiThread(() -> {
                    mProgressBar.setVisibility(View.GONE);
                    initFlipImages();
                });

            }
        });
    }

    private void initFlipImages() {
        // Bitmaps are loaded only when there are exactly two images. With any other count, the
        // swipe listeners and the first description are still set up.
        if (images.size() == 2) {
            try {
                dataPersistence.getSourceByUri(images.get(0).uri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopFlipImagesActivity.this,source.getFilePath());

                        if (bmp != null) {
                            mFlipImage1.setImageBitmap(bmp);
                        }

                    }
                });
                dataPersistence.getSourceByUri(images.get(1).uri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopFlipImagesActivity.this,source.getFilePath());

                        if (bmp != null) {
                            mFlipImage2.setImageBitmap(bmp);
                        }

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Face 1 is shown first, so the description starts at image 0.
        updateDescription(0);

        mFlipImage1.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                // The pivot is the centre of the other face, so a 400x300 view flips around (200,
                // 150). reverse() makes a right swipe turn the opposite way to a left swipe.
                FlipAnimator flipAnimator = new FlipAnimator(mFlipImage1, mFlipImage2, mFlipImage2.getWidth() / 2, mFlipImage2.getHeight() / 2);
                flipAnimator.reverse();
                layoutAnimation.startAnimation(flipAnimator);
                // Either swipe on face 1 flips to image 1 (right turns the other way round); face
                // 2 flips back to image 0.
                updateDescription(1);
            }

            public void onSwipeLeft() {
                // Same flip without reverse(). Both directions end on image 1.
                FlipAnimator flipAnimator = new FlipAnimator(mFlipImage1, mFlipImage2, mFlipImage2.getWidth() / 2, mFlipImage2.getHeight() / 2);
                layoutAnimation.startAnimation(flipAnimator);
                updateDescription(1);

            }
        });
        // Mirror of face 1: face 2 is passed first, and both directions return to image 0's
        // description.
        mFlipImage2.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                FlipAnimator flipAnimator = new FlipAnimator(mFlipImage2, mFlipImage1, mFlipImage1.getWidth() / 2, mFlipImage1.getHeight() / 2);
                flipAnimator.reverse();
                layoutAnimation.startAnimation(flipAnimator);
                updateDescription(0);
            }

            public void onSwipeLeft() {
                FlipAnimator flipAnimator = new FlipAnimator(mFlipImage2, mFlipImage1, mFlipImage1.getWidth() / 2, mFlipImage1.getHeight() / 2);
                layoutAnimation.startAnimation(flipAnimator);
                updateDescription(0);
            }


        });
    }

    /**
     * These lifecycle hooks do nothing for this stop.
     */
    @Override
    public void finishActivity() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

}
