/*
 * Shows a stop's images as a full-screen slideshow with a caption under each picture.
 * initStopActivity reads tour id, stop id, start position and a single-image flag from the intent,
 * loads the tour, finds the stop by id and calls setImages. setImages gets the image records from
 * TourMLManager, asks for each image's source file and adds the decoded bitmaps to the list the
 * pager adapter shows, then attaches the page indicator and a listener that builds an HTML caption
 * for the selected page. A runnable posted to the pager shows the first caption and, when asked,
 * locks paging.
 */
package com.aldenor.orpheodroidui.stop.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class StopImageFullScreenActivity extends StopActivity {
    private ImageViewPager mViewPager;
    private CircleIndicator mIndicator;
    private TextView mTextView;

    /**
     * The caption listener reads this list by page index.
     */
    private List<Image> mImages = new ArrayList<>();
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * Page to open on; getInt gives 0 when the "position" extra is absent.
     */
    private int position = 0;
    private boolean displayOnlyOneImage = false;

    private Tour mTour;
    private Stop mStop;
    private IDataPersistence dataPersistence;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button) && !hasFocus) {
            // Close every kind of system dialog
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        setContentView(R.layout.stop_image_full_screen);

        mViewPager = (ImageViewPager) findViewById(R.id.stop_image_full_screen_viewpager);
        mIndicator = (CircleIndicator) findViewById(R.id.stop_image_full_screen_indicator);
        mTextView = (TextView) findViewById(R.id.stop_image_full_screen_textview);

        mTextView.setMovementMethod(new ScrollingMovementMethod());

        final Intent intent = getIntent();

        // Expects the launching intent to carry extras.
        String tourId = intent.getExtras().getString("tour");
        final String stopId = intent.getExtras().getString("stop");
        position = intent.getExtras().getInt("position");
        displayOnlyOneImage = intent.getExtras().getBoolean("display_only_one_image", false);

        dataPersistence = new DataFilesPersistence(this);
        dataPersistence.getTourById(tourId, new PersistenceHandler () {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                mTour = tour;

                // The loop does not stop at the first match: each stop with this id sets mStop and
                // runs setImages again. With no match, nothing is loaded.
                for (Stop stop : tour.getStopList()) {
                    if (stop.getId().equals(stopId)) {
                        mStop = stop;

                        actionBar.setTitle(mStop.getTitle());

                        setImages();
                    }

                }
            }
        });
    }

    private void setImages() {
        mImages = TourMLManager.getInstance().getImages(mTour, mStop);

        // Final because the source callbacks capture it; the adapter is given this same list
        // object.
        final List<Bitmap> bitmaps = new ArrayList<>();

        for (Image image : mImages) {
            Log.d(getClass().getSimpleName(), "image.uri " + image.uri);

            dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source != null) {
                        Bitmap bitmap = ImageFactory.createBitmapFromFilePath(StopImageFullScreenActivity.this, source.getFilePath());

                        // Images with no source or an undecodable file are skipped, so this list
                        // can hold fewer items than mImages.
                        if (bitmap != null) {
                            bitmaps.add(bitmap);
                        }
                    }
                }
            });
        }

        mViewPager.setAdapter(new ImagePagerAdapter(bitmaps));

        // With zero or one image the indicator is hidden but still bound to the pager.
        if(mImages.size()<=1){
            mIndicator.setVisibility(View.INVISIBLE);
        }
        mIndicator.setViewPager(mViewPager);

        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) { }

            @Override
            public void onPageSelected(int page) {
                // mImages.get(page) throws when page is past the list's end; the catch logs it and
                // leaves the caption unchanged.
                try {
                    String texte = "";
                    if(mImages.get(page).description != null){
                        texte += mImages.get(page).description;
                    }else{
                        if(mImages.get(page).title != null){
                            texte += "<b>" +mImages.get(page).title+"</b>";
                        }
                        if(mImages.get(page).legend !=null){
                            if(mImages.get(page).title != null){
                                texte += "<br />";
                            }
                            texte += "<i>"+mImages.get(page).legend+"</i>";
                        }

                        if(mImages.get(page).copyright !=null){
                            if(mImages.get(page).title != null || mImages.get(page).legend != null){
                                texte += "<br />";
                            }
                            texte += mImages.get(page).copyright;
                        }
                    }

                    // If no part is present the text view is removed from the layout, not just
                    // hidden.
                    if(texte.length() > 0){
                        mTextView.setVisibility(View.VISIBLE);
                        mTextView.setText(Html.fromHtml(texte));
                    }else{
                        mTextView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        mViewPager.addOnPageChangeListener(onPageChangeListener);
        // Choosing the page that is already current, as with the default 0, may not fire
        // onPageSelected, so the posted runnable calls it directly.
        mViewPager.setCurrentItem(position);

        // Posting delays this until after the pager has handled the work already queued for it, so
        // the caption and paging lock apply to the set-up pager.
        mViewPager.post(() -> {
            onPageChangeListener.onPageSelected(position);

            if(displayOnlyOneImage){
                mViewPager.setPagingEnabled(false);
                mIndicator.setVisibility(View.GONE);
            }
        });
    }
}
