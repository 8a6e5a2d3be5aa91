/*
 * Shows a tour's details in an older layout: a top tour image sized to a fraction of the drawer
 * height, a band with the tour's duration or distance, and a two-row thumbnail gallery.
 * initActivity first runs the base setup and then uses its mTourRef, mImages, dataPersistence and
 * shared views. It fills the texts, colors the band and state icon, loads the tour image through
 * TourPresenter, and collects gallery bitmaps through dataPersistence callbacks. onResume and
 * onConfigurationChanged recompute the tour image height after layout and hide the gallery rows in
 * landscape.
 */
package com.aldenor.orpheodroidui.tours.details;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.StringFormat;
import com.aldenor.orpheodroidutils.slideshow.Image;

import java.util.ArrayList;
import java.util.List;

public class OldTourActivity extends BaseTourActivity
{

    /**
     * Fraction of the drawer height given to the tour image; for example, 0.5 of 1600 px is 800
     * px. The field is static and not final, so changing it affects every instance.
     */
    protected static float TOP_IMAGE_WEIGHT = 0.5f;
    private ImageView tourImage;
    /**
     * Each row holds five equal-width slots, and row 2 is filled only when there are more than
     * five images.
     */
    private LinearLayout galleryLayoutRow1, galleryLayoutRow2;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_old_tour);
    }

    @Override
    protected void initActivity(final Application application, final Bundle savedInstanceState)
    {
        super.initActivity(application, savedInstanceState);

        actionBar.setTitle(mTourRef.getTitle());

        tourImage = (ImageView) findViewById(R.id.tour_image);
        galleryLayoutRow1 = (LinearLayout) findViewById(R.id.tour_gallery_row1);
        galleryLayoutRow2 = (LinearLayout) findViewById(R.id.tour_gallery_row2);

        // The theme's tour_state_image_bg color, or the app color as a fallback, tints the state
        // icon.
        final int iconBgColor =
                ThemeManager.getInstance().getColor("tour_state_image_bg",
                                                    getResources().getColor(R.color.old_tour_state_image_bg));
        stateImage.setColorFilter(iconBgColor);

        // Duration
        String duration = TourMLManager.getInstance().getProperty(mTourRef, "tour_duration");
        // A missing or empty duration falls back to the distance, shown for example as "12 km". If
        // neither is set, txtDuration is not given any text here.
        if (duration == null || duration.isEmpty())
        {
            // Distance
            duration = TourMLManager.getInstance().getProperty(mTourRef, "tour_distance");
            if (duration != null && !duration.isEmpty())
            {
                duration = String.format("%s km", duration);
                txtDuration.setText(duration);
            }
        }
        else
        {
            int minutes = 0;
            try
            {
                minutes = Integer.parseInt(duration);
            }
            catch (NumberFormatException e)
            {
                // Not a number: keep 0 minutes
            }
            // StringFormat turns the minutes into text using the translated minute and hour units,
            // and the translated tour_duration label is then put in front of it.
            duration =
                    StringFormat.getDurationString(minutes,
                                                   TranslationManager.getInstance().getTranslationForDefaultLocale(OldTourActivity.this,
                                                                                                                   "unit_time_min"),
                                                   TranslationManager.getInstance().getTranslationForDefaultLocale(OldTourActivity.this,
                                                                                                                   "unit_time_hour"));
            duration =
                    TranslationManager.getInstance().getTranslationForDefaultLocale(OldTourActivity.this,
                                                                                    "tour_duration") +
                            duration;
            txtDuration.setText(duration);
        }

        final LinearLayout bandeau = (LinearLayout) findViewById(R.id.bandeau);
        // The band is hidden when neither duration nor distance produced text; otherwise it takes
        // the tour's tour_color when one is set.
        if (txtDuration.getText()
                       .length() == 0)
        {
            bandeau.setVisibility(View.GONE);
        }
        else
        {
            final Integer color = TourMLManager.getInstance()
                                               .getColorProperty(mTourRef, "tour_color");
            if (color != null)
            {
                bandeau.setBackgroundColor(color);
            }
        }

        final TourPresenter tourPresenter = new TourPresenter();
        tourPresenter.updateTourImage(this, dataPersistence, mTourRef, tourImage);

        // Filled from the persistence callbacks, which leave out sources that are null or fail to
        // decode, so indexes in this list need not match mImages.
        final List<Bitmap> bitmaps = new ArrayList<>();
        for (final Image image : mImages)
        {
            dataPersistence.getSourceByUri(image.uri, new PersistenceHandler()
            {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB)
                {
                    if (sourceDB == null)
                    {
                        return;
                    }
                    final Bitmap bitmap = ImageFactory.createBitmapFromFilePath(OldTourActivity.this, sourceDB.getFilePath());
                    if (bitmap != null)
                    {
                        bitmaps.add(bitmap);
                    }
                }
            });
        }
        // The gallery is built only when the tour has images.
        if (mImages.size() > 0)
        {
            initGalleryView(bitmaps);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateGalleryVisibility();

        // The image height depends on the drawer's measured height, so it is set on the next
        // global layout. The listener removes itself so that this runs once.
        mDrawerLayout.getViewTreeObserver()
                     .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                     {
                         @Override
                         public void onGlobalLayout()
                         {
                             mDrawerLayout.getViewTreeObserver()
                                          .removeOnGlobalLayoutListener(this);

                             updateTourImageSize();
                         }
                     });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        updateGalleryVisibility();

        // The sizes from before the change are captured so the listener can tell when the new
        // layout has arrived.
        final int height = mDrawerLayout.getHeight();
        final int width = mDrawerLayout.getWidth();

        mDrawerLayout.getViewTreeObserver()
                     .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                     {
                         @Override
                         public void onGlobalLayout()
                         {
                             // The listener is removed only once both height and width differ from
                             // the captured values. Until then, every layout pass recomputes the
                             // image height, and the call below also runs on the final pass.
                             if (mDrawerLayout.getHeight() != height && mDrawerLayout.getWidth() != width)
                             {
                                 mDrawerLayout.getViewTreeObserver()
                                              .removeOnGlobalLayoutListener(this);
                             }
                             updateTourImageSize();
                         }
                     });
    }

    /**
     * Function to update the size of the TOUR IMAGE
     */
    private void updateTourImageSize()
    {
        final ViewGroup.LayoutParams params = tourImage.getLayoutParams();
        params.height = (int) (mDrawerLayout.getHeight() * TOP_IMAGE_WEIGHT);
        tourImage.setLayoutParams(params);
    }

    /**
     * Initialise the Gallery View
     */
    protected void initGalleryView(final List<Bitmap> images)
    {
        galleryLayoutRow1.removeAllViews();
        galleryLayoutRow2.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(this);
        final int totalItem;
        // Five slots are used for up to five images and ten otherwise. With 7 images, row 1 gets
        // images 0 to 4 and row 2 gets images 5 and 6 plus three empty Views. Images beyond the
        // tenth are not shown.
        if (images.size() <= 5)
        {
            totalItem = 5;
        }
        else
        {
            totalItem = 10;
        }

        final int margin = (int) getResources().getDimension(R.dimen.tour_gallery_item_margin);

        for (int i = 0; i < totalItem; i++)
        {
            final View view;
            final LinearLayout row;

            if (i < 5)
            {
                row = galleryLayoutRow1;
            }
            else
            {
                row = galleryLayoutRow2;
            }

            // Empty placeholder Views keep the row divided into even slots when there are fewer
            // images than slots.
            if (i >= images.size())
            {
                view = new View(this);
            }
            else
            {
                final Bitmap image = images.get(i);
                final ImageView iv = (ImageView) inflater.inflate(R.layout.tour_image_item, row, false);
                iv.setImageBitmap(image);
                view = iv;
            }

            // Zero width with weight 1 gives each slot an equal share of its row, and the half
            // margins on each side add up to a full margin between neighbors.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
            params.setMargins(margin / 2, margin, margin / 2, 0);
            row.addView(view, params);
        }
    }

    /**
     * Function to update the visibility of the gallery depending
     * of the current orientation of the device
     */
    private void updateGalleryVisibility()
    {
        // Called from both onResume and onConfigurationChanged, so the rows follow every
        // orientation change.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            galleryLayoutRow1.setVisibility(View.GONE);
            galleryLayoutRow2.setVisibility(View.GONE);
        }
        else
        {
            galleryLayoutRow1.setVisibility(View.VISIBLE);
            galleryLayoutRow2.setVisibility(View.VISIBLE);
        }
    }
}
