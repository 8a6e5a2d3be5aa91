/*
 * Shows a tour's details in the current layout: title, duration or distance, a colored action
 * button, and a swipeable image gallery whose selected page drives the description text below it.
 * initActivity runs the base setup, fills these views, starts the gallery load, schedules sizing
 * for the next layout pass, and shows the first image's description. The gallery adapter starts
 * empty, and its images are handed over only after dataPersistence resolves their local files,
 * which rewrites each Image's uri. As the pager's page listener, the activity reacts only to page
 * selection.
 */
package com.aldenor.orpheodroidui.tours.details;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ResourceUtils;
import com.aldenor.orpheodroidutils.StringFormat;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;
import com.aldenor.orpheodroidutils.ui.DispatchScrollView;

import java.util.ArrayList;
import java.util.List;

public class TourActivity extends BaseTourActivity implements ViewPager.OnPageChangeListener
{

    private ViewGroup rootView;
    private ViewGroup galleryOverlay;
    private ImageViewPager galleryViewPager;
    private TourGalleryAdapter galleryAdapter;
    private TextView txtDescription;

    /**
     * The gallery and its overlay take this fraction of the root height; for example, 0.6 of 1000
     * px is 600 px.
     */
    private final static float GALLERY_HEIGHT_PERCENTAGE = 0.6f;

    /**
     * The state text may use at most this fraction of the root width; for example, 0.7 of 1080 px
     * is 756 px.
     */
    private final static float BUTTON_STATE_MAX_WIDTH_PERCENTAGE = 0.7f;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_tour);
    }

    @Override
    protected void initActivity(final Application application, final Bundle savedInstanceState)
    {
        super.initActivity(application, savedInstanceState);

        actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_tour"));

        enableCircleProgress = false;

        rootView = (ViewGroup) findViewById(R.id.tour_view_container);
        galleryViewPager = (ImageViewPager) findViewById(R.id.tour_gallery_viewpager);
        galleryOverlay = (ViewGroup) findViewById(R.id.tour_layout_gallery_overlay);
        txtDescription = (TextView) findViewById(R.id.tour_txt_description);

        final DispatchScrollView scrollView = (DispatchScrollView) findViewById(R.id.tour_scroll_view);
        scrollView.setViewToDispatchTouchEvent(galleryViewPager);

        final TextView txtTitle = (TextView) findViewById(R.id.tour_txt_title);
        txtTitle.setText(mTourRef.getTitle());

        // Duration
        String duration = TourMLManager.getInstance().getProperty(mTourRef, "tour_duration");
        // A missing or empty duration falls back to the distance, formatted for example as "12
        // km". Neither value gets a label prefix in this layout.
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
            // A non-numeric duration is formatted as 0 minutes, using the translated minute and
            // hour units.
            int minutes = 0;
            try
            {
                minutes = Integer.parseInt(duration);
            }
            catch (NumberFormatException e)
            {
                // Not a number: keep 0 minutes
            }
            final String unitMin = TranslationManager.getInstance().getTranslationForDefaultLocale(TourActivity.this, "unit_time_min");
            final String unitHour = TranslationManager.getInstance().getTranslationForDefaultLocale(TourActivity.this, "unit_time_hour");
            duration = StringFormat.getDurationString(minutes, unitMin, unitHour);
            txtDuration.setText(duration);
        }

        // With no duration or distance text, the separator next to it is hidden as well.
        if (txtDuration.getText()
                       .length() == 0)
        {
            findViewById(R.id.tour_duration_separator).setVisibility(View.GONE);
        }

        final ViewGroup actionGroup = (ViewGroup) findViewById(R.id.tour_item_action);
        Integer color = TourMLManager.getInstance()
                                     .getColorProperty(mTourRef, "tour_color");
        if (color == null)
        {
            color = getResources().getColor(R.color.tour_state_bg);
        }
        final Drawable background = actionGroup.getBackground();
        // Only a GradientDrawable background is recolored. From Lollipop on it receives a
        // selectable color state list built from the color; before that, only the plain color.
        if (background instanceof GradientDrawable)
        {
            GradientDrawable shapeDrawable = (GradientDrawable) background;
            final ColorStateList cstl = ResourceUtils.getSelectableColorStateList(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                shapeDrawable.setColor(cstl);
            }
            else
            {
                shapeDrawable.setColor(color);
            }
        }

        final int iconBgColor =
                ThemeManager.getInstance().getColor("tour_state_image_bg",
                                                    getResources().getColor(R.color.tour_state_image_bg));
        stateImage.setColorFilter(iconBgColor);

        // The gallery load starts first and sizing waits for layout. onPageSelected(0) shows the
        // first description right away without the loaded files, because it reads only
        // descriptions.
        initGalleryView();
        updateViewsSize();
        onPageSelected(0);
    }

    /**
     * Sets up the gallery pager and resolves the local files of its images
     */
    private void initGalleryView()
    {
        // Without images, neither an adapter nor a page listener is set, so galleryAdapter stays
        // null.
        if (mImages == null || mImages.isEmpty())
        {
            return;
        }
        // The pager gets an empty adapter at once, and the real images are set later in
        // onGalleryDataLoaded.
        galleryAdapter = new TourGalleryAdapter(new ArrayList<>());
        galleryViewPager.setAdapter(galleryAdapter);
        galleryViewPager.addOnPageChangeListener(this);

        // Resolve the local file path of each image in the gallery
        String uris[] = new String[mImages.size()];
        for (int i = 0; i < mImages.size(); i++)
        {
            uris[i] = mImages.get(i).uri;
        }
        dataPersistence.getSourcesByUris(new PersistenceHandler()
        {
            @Override
            public void onSuccessLoadSources(List<SourceDB> sourceDBs)
            {
                for (SourceDB sourceDB : sourceDBs)
                {
                    for (Image image : mImages)
                    {
                        // A source is matched to an image when its file name appears anywhere in
                        // the image's uri, and the uri is then overwritten with the local file
                        // path. This changes the shared Image objects that onPageSelected also
                        // reads.
                        if (image.uri.lastIndexOf(sourceDB.getFileName()) != -1)
                        {
                            image.uri = sourceDB.getFilePath();
                        }
                    }
                }
                // Runs after all returned sources are processed, so the adapter receives every
                // resolved path at once.
                onGalleryDataLoaded();
            }
        }, uris);
    }

    private void onGalleryDataLoaded()
    {
        galleryAdapter.setImages(mImages);
    }

    /**
     * Sizes the gallery and the state text once the layout is known
     */
    private void updateViewsSize()
    {
        // Runs once on the first global layout, when rootView has real dimensions. Both gallery
        // views get the same height so that the overlay exactly covers the pager.
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        rootView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);

                        final int height = (int) (rootView.getHeight() * GALLERY_HEIGHT_PERCENTAGE);
                        ViewGroup.LayoutParams params;

                        // Update gallery height
                        params = galleryViewPager.getLayoutParams();
                        params.height = height;
                        galleryViewPager.setLayoutParams(params);

                        params = galleryOverlay.getLayoutParams();
                        params.height = height;
                        galleryOverlay.setLayoutParams(params);

                        // Update State text max width
                        final int maxWidth = (int) (rootView.getWidth() * BUTTON_STATE_MAX_WIDTH_PERCENTAGE);
                        txtState.setMaxWidth(maxWidth);
                    }
                });
    }

    @Override
    public void onPageSelected(int position)
    {
        // Positions past the end of the image list are ignored, which also covers the initial call
        // when the list is empty.
        if (position >= mImages.size())
        {
            return;
        }

        // Manage description
        final Image image = mImages.get(position);
        if (image.description == null || image.description.isEmpty())
        {
            txtDescription.setVisibility(View.GONE);
        }
        else
        {
            // <p> balises are not well rendered, so we remove them and add a
            // breakline after each end of line.
            image.description = image.description.replace("<p>", "");
            // The stripped text is written back into the Image, so later selections of the same
            // page find no tags left and give the same result. For example, "<p>A</p><p>B</p>"
            // becomes "A<br/>B<br/>".
            image.description = image.description.replace("</p>", "<br/>");

            txtDescription.setText(Html.fromHtml(image.description));
            txtDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scroll progress and scroll state are not used; only page selection updates the view.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }
}
