/*
 * Shows the user manual as a swipeable image slideshow with a caption under each slide. At setup
 * it loads the stored application and collects the first source URI of each asset that a config
 * references as an image. It also applies background colors from config properties, then turns
 * each URI into a bitmap and hands the list to the pager adapter. A page listener swaps the
 * caption from translations for each slide, and is called once by hand for the first slide. Image
 * collection, bitmap loading and adapter creation run in that order, each step reading what the
 * previous callback filled in.
 */
package com.aldenor.orpheodroidui.usermanual;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class UserManualActivity extends NavigationViewActivity {

    /**
     * Caption under the slides; the page listener shows or hides it for each page, and the legend
     * color property recolors it.
     */
    private TextView mTextView;
    /**
     * Image entries built from config asset references; its size, not the number of bitmaps that
     * loaded, decides whether the indicator is shown.
     */
    private List<Image> mImages;
    /**
     * Kept as a field so the post at the end of setup can call it for page 0.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private RelativeLayout rootLayout;

    DataFilesPersistence dataPersistence;

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        setContentView(R.layout.user_manual);

        actionBar.displayHome(false);
        actionBar.displayBack(true);
        actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this,"user_manual_title"));

        rootLayout = findViewById(R.id.user_manual_root_layout);
        ImageViewPager viewPager = findViewById(R.id.user_manual_viewpager);
        CircleIndicator indicator = findViewById(R.id.user_manual_indicator);
        mTextView = findViewById(R.id.user_manual_textview);

        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int i) {
                try {
                    // The key is built from the page index, so page 2 reads user_manual_slide_2; a
                    // null or empty translation hides the caption with GONE, so it takes no layout
                    // space.
                    String text = TranslationManager.getInstance().getTranslationForDefaultLocale(UserManualActivity.this,"user_manual_slide_" + i);
                    if (text != null && !text.equals("")) {
                        if (mTextView.getVisibility() != View.VISIBLE) {
                            mTextView.setVisibility(View.VISIBLE);
                        }
                        mTextView.setText(Html.fromHtml(text));
                    } else {
                        mTextView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        };
        viewPager.addOnPageChangeListener(onPageChangeListener);

        dataPersistence = new DataFilesPersistence(this);
        // Loads the application whose id the persistence layer reports; mImages is created only
        // inside this callback, and the image loop after it expects it to be set by then.
        dataPersistence.getApplicationById(dataPersistence.getApplicationId(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                mImages = new ArrayList<>();
                if (application != null &&
                        application.getApplicationMetadata() != null &&
                        application.getApplicationMetadata().getConfigList() != null) {
                    List<Config> configs = application.getApplicationMetadata().getConfigList();
                    for (Config config: configs
                         ) {
                        if (config.getAssetRefList() != null) {
                            for (AssetRef assetRef: config.getAssetRefList()) {
                                // Only references with usage image count; each is matched by id
                                // against every asset, and each match adds the URI of that asset's
                                // first source, so two assets with the same id add two slides.
                                if (assetRef.getUsage().equals("image")) {
                                    for (Asset asset: application.getAssetList()) {
                                        if (assetRef.getId().equals(asset.getId()) && asset.getSourceList() != null) {
                                            if (asset.getSourceList().get(0) != null) {
                                                System.out.println("image tuto : " + asset.getSourceList().get(0).getUri());
                                                Image img = new Image();
                                                img.uri = asset.getSourceList().get(0).getUri();
                                                mImages.add(img);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (config.getPropertySet() != null && config.getPropertySet().getList() != null) {
                            for (Property property : config.getPropertySet().getList()) {
                                // Values are parsed as decimal integers and used as color ints, so
                                // a value that is not a plain integer throws
                                // NumberFormatException; a later config overrides an earlier one
                                // for the same property.
                                if (property.getName().equalsIgnoreCase("tuto_bg_color")) {
                                    rootLayout.setBackgroundColor(Integer.parseInt(property.getProperty()));
                                }
                                if (property.getName().equalsIgnoreCase("tuto_legend_bg_color")) {
                                    mTextView.setBackgroundColor(Integer.parseInt(property.getProperty()));
                                }
                            }
                        }

                    }
                }
            }
        });


        // Filled only by the source callbacks below, in mImages order; a missing source or a file
        // that does not decode is skipped, so there can be fewer pages than images.
        List<Bitmap> bitmaps = new ArrayList<>();
        for (Image img: mImages) {
            Log.d(getClass().getSimpleName(), "image.uri " + img.uri);
            dataPersistence.getSourceByUri(img.uri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    if (sourceDB != null) {
                        Bitmap bitmap = ImageFactory.createBitmapFromFilePath(UserManualActivity.this, sourceDB.getFilePath());
                        if (bitmap != null)
                            bitmaps.add(bitmap);
                    }
                }
            });

        }
        viewPager.setAdapter(new ImagePagerAdapter(bitmaps));
        Log.d(getClass().getSimpleName(), "images.size() " + mImages.size());
        // With zero or one image there is nothing to page between, so the indicator is hidden with
        // INVISIBLE, keeping its layout space.
        if (mImages.size() <= 1) {
            indicator.setVisibility(View.INVISIBLE);
        }
        indicator.setViewPager(viewPager);


        // Runs the listener for page 0 after the pager is laid out, so the first slide's caption
        // and visibility are set the same way as when the user swipes.
        viewPager.post(() -> onPageChangeListener.onPageSelected(0));
    }


}
