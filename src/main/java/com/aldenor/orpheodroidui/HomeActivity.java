/*
 * Builds the home screen from the current application's home blocks. initActivity sets up the
 * layout and action bar, reads the current language, then buildHomeLayout filters the blocks with
 * shouldDisplayBlock and lays them out in rows, building each one with buildBlockLayout. Block
 * properties supply the background colour, text colour and title translation key. An image asset
 * is downloaded, looked up by URI in persistence and shown once decoded, and clicks are handed to
 * BlockPresenter. currentLanguage and app must be set before the layout is built, because block
 * filtering uses both.
 */
package com.aldenor.orpheodroidui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.BlockPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represent an Android Activity.
 * Home Activity of the generic application, displaying the home blocks.
 */

public class HomeActivity extends NavigationViewActivity {

    /**
     * Total vertical weight shared by all rows; each row gets this value divided by the row count.
     */
    protected static float PARENT_LAYOUT_WEIGHT = 6.0f;

    protected LayoutInflater mLayoutInflater;
    protected BlockPresenter blockPresenter;
    protected IDataPersistence dataPersistence;

    protected String currentLanguage;
    protected Application app;

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        setContentView(R.layout.home);
        initNavigationView(R.id.navigation_view, R.id.drawer_layout);
        initActionBar();

        // Read before the layout is built so that shouldDisplayBlock can form language-specific
        // tour IDs.
        currentLanguage = ((BrateriaApplication) getApplication()).getLanguage().getLang();

        mLayoutInflater = LayoutInflater.from(this);
        dataPersistence = new DataFilesPersistence(this);
        blockPresenter = new BlockPresenter();

        app = TourMLManager.getInstance().getCurrentApplication();
        // An exception while building, such as a missing home section or a colour value that
        // cannot be parsed, is printed and stops the remaining blocks from being added.
        try {
            LinearLayout contentLayout = (LinearLayout) findViewById(R.id.home_layout);
            buildHomeLayout(contentLayout, app.getApplicationMetadata().getHome().getBlocks());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the home screen name every time the activity comes to the foreground.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setCurrentScreen(
                this,
                getResources().getString(R.string.analytics_screen_home),
                getResources().getString(R.string.analytics_screen_home)
        );
    }

    /**
     * Build the home page generic layout.
     */
    protected void buildHomeLayout(LinearLayout contentLayout, List<Block> blockList) {
        int nbCol = 2;

        // Keep only the blocks that should be displayed.
        List<Block> correctBlockList = new ArrayList<>();

        for (Block block : blockList) {
            if (!shouldDisplayBlock(block)) {
                continue;
            }
            correctBlockList.add(block);
        }

        blockList = correctBlockList;

        // Example: 5 visible blocks give 2 columns and ceil(5/2) = 3 rows of weight 2 each; the
        // last row holds only block 4, because position 5 is past the end of the list. 3 blocks
        // give 1 column and 3 rows, and no blocks give no rows at all.
        int nbTurns = blockList.size();
        if (nbTurns < 4) {
            nbCol = 1;
        }
        int nbRow = (int) Math.ceil((float) nbTurns / nbCol);
        int blockPos;
        for (int rowPos = 0; rowPos < nbRow; rowPos++) {
            // Set parent row layout
            LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, PARENT_LAYOUT_WEIGHT / nbRow);
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(rowLayoutParam);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            contentLayout.addView(rowLayout);
            for (int colPos = 0; colPos < nbCol; colPos++) {
                blockPos = rowPos * nbCol + colPos;
                if (blockPos < blockList.size()) {
                    buildBlockLayout(rowLayout, blockList.get(blockPos));
                }
            }
        }
    }

    /**
     * Build a Block Layout into the given parent with the given Block object.
     */
    protected void buildBlockLayout(LinearLayout parent, Block block) {
        // The view is inflated with the parent's layout params but not attached yet; it is added
        // at the end, once it is configured.
        LinearLayout blockLayout = (LinearLayout) mLayoutInflater
                .inflate(R.layout.home_block, parent, false);

        final ImageView imageView = (ImageView) blockLayout
                .findViewById(R.id.block_image);
        final TextView titleTextView = (TextView) blockLayout
                .findViewById(R.id.block_title);

        if (block != null) {
            // Background
            String bgColorStr = TourMLManager.getInstance().getProperty(block, "color_bg");
            if (bgColorStr != null) {
                // Colours are stored as decimal integer strings and passed straight to the view,
                // so "-65536" becomes that int. A non-numeric value throws NumberFormatException.
                blockLayout.setBackgroundColor(Integer.parseInt(bgColorStr));
            }

            // Translation
            String translationKey = TourMLManager.getInstance()
                    .getProperty(block, "translation_key");

            if (translationKey != null) {
                titleTextView.setText(TranslationManager.getInstance()
                        .getTranslationForDefaultLocale(this, translationKey));
            } else {
                // Without a translation key the title is hidden and takes no space.
                titleTextView.setVisibility(View.GONE);
            }

            // Text Color
            String textColorStr = TourMLManager.getInstance().getProperty(block, "color_text");
            if (textColorStr != null) {
                titleTextView.setTextColor(Integer.parseInt(textColorStr));
            }

            // With no asset list the image view keeps its layout default. With a list but no image
            // asset, the view is made invisible and still keeps its space.
            if (block.getAssetRefList() != null) {
                Asset asset = TourMLManager.getInstance()
                        .getAsset(app, block, "image");

                if (asset != null) {
                    DownloadManager.getInstance().downloadAsset(this,
                            asset, dataPersistence, new DownloadAssetHandler() {
                                @Override
                                public void onDownloadedAsset(DownloadAsset downloadAsset) {
                                    // Only the first source of the asset is used. Its local file
                                    // is found by URI and decoded into a bitmap; a missing record
                                    // or a failed decode leaves the image empty.
                                    Source source = downloadAsset.getAsset().getSourceList().get(0);

                                    if (source != null && source.getUri() != null) {
                                        dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                            @Override
                                            public void onSuccessLoadSource(SourceDB sourceDB) {
                                                Log.d(getClass().getSimpleName(), "On Succeed Load Source ");
                                                if (sourceDB != null) {
                                                    Bitmap myBitmap = ImageFactory.createBitmapFromFilePath(HomeActivity.this, sourceDB.getFilePath());
                                                    if (myBitmap != null) {
                                                        imageView.setImageBitmap(myBitmap);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            // The click handler captures this block and passes it to the presenter together with
            // the activity.
            blockLayout.setOnClickListener((view -> {
                blockPresenter.clickBlock(this, block);
            }));
        } else { // For empty block
            // A null block still adds a cell, with both views removed, so it fills a grid slot.
            titleTextView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }

        parent.addView(blockLayout);
    }

    /**
     * Test if a given Block should be displayed.
     *
     * @return boolean
     */
    protected boolean shouldDisplayBlock(Block block) {
        // Only blocks whose action is TOURS are filtered; every other block is shown. A TOURS
        // block is shown when at least one of its tour_ref IDs, with the language appended
        // ("tour1" and "fr" give "tour1-fr"), resolves to a visible tour that is not flagged
        // tour_hide_from_default_list. A block with no refs is hidden.
        String action = TourMLManager.getInstance().getProperty(block, "action");
        if (action != null && action.equalsIgnoreCase("TOURS")) {
            List<String> fullIds = TourMLManager.getInstance().getProperties(block, "tour_ref");
            for (String fullId : fullIds) {
                String id = fullId + '-' + currentLanguage;
                TourRef tourRef = TourMLManager.getInstance().getTourRef(app, id);
                boolean hideFromDefaultList = TourMLManager.getInstance()
                        .getProperty(tourRef, "tour_hide_from_default_list", "false")
                        .equals("true");
                if (tourRef != null && TourMLManager.getInstance().isTourVisible(tourRef) && !hideFromDefaultList) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    private void initActionBar() {
        // The home screen has no home button. The scan action appears only when the application ID
        // or the server URIs are missing, which are the same values BrateriaApplication stores at
        // startup.
        actionBar.displayHome(false);

        /* If the application id or the servers information is missing, we display the scan action */
        String applicationId = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "application_id");
        String[] serverURIs = getResources().getStringArray(R.array.default_server_uris);

        if (applicationId == null || applicationId.length() == 0 || serverURIs.length == 0) {
            actionBar.displayScan(true);
        }

        String actionBarTitle = TranslationManager.getInstance()
                .getTranslationForDefaultLocale(getApplicationContext(), "home_title");
        actionBar.setTitle(actionBarTitle);
    }
}
