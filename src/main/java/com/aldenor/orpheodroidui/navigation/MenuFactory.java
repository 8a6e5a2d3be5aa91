/*
 * Builds the navigation drawer's menu items from the menu blocks of the current application.
 * createMenu returns at once when the application has no menu. Otherwise it sets up file
 * persistence and an optional font span, then filters each block and turns the ones it keeps into
 * items. Each item gets a translated title, colour spans, a click handler that hands the block to
 * BlockPresenter, and an icon that is downloaded and attached later. The persistence and font-span
 * fields are set in createMenu and read by createMenuItem, so createMenu must run first.
 */
package com.aldenor.orpheodroidui.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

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
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.presenters.BlockPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ui.CustomTypefaceSpan;

import java.util.List;

public class MenuFactory implements IMenuFactory {

    /**
     * Created anew in each createMenu call; the icon download and the later source lookup in
     * createMenuItem both use it.
     */
    protected IDataPersistence dataPersistence;

    /**
     * Stays null when the font asset cannot be loaded; otherwise one instance is reused for every
     * item title.
     */
    protected CustomTypefaceSpan customTypefaceSpan;

    @Override
    public void createMenu(Menu menu, final Context context) {
        Application application = TourMLManager.getInstance().getCurrentApplication();

        if (!TourMLManager.getInstance().hasMenu(application)) {
            return;
        }

        // Must be set before the loop below, because createMenuItem passes it to the asset
        // download.
        this.dataPersistence = new DataFilesPersistence(context);

        // Any failure only logs a warning; the items then keep the default typeface.
        try {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/default.ttf");
            customTypefaceSpan = new CustomTypefaceSpan("", tf);
        } catch (Exception e) {
            Log.w("MenuFactory", "No font 'fonts/default.ttf' found in project assets");
        }


        for(Block block: this.getBlocks()) {
            if (this.shouldAddBlock(block, application, context)) {
                createMenuItem(menu, block, context);
            }
        }
    }

    /**
     * Blocks whose action is TOURS, in any letter case, are kept only if one of their tour_ref
     * ids, suffixed with "-" and the current language, resolves to a visible TourRef. For example,
     * tour_ref "t1" with language "fr" looks up "t1-fr". An empty tour_ref list therefore drops
     * the block. Every other block, including one with no action, is kept.
     */
    private boolean shouldAddBlock(Block block, Application application, Context context) {
        String lang = ((BrateriaApplication) context.getApplicationContext()).getLanguage().getLang();

        String action = TourMLManager.getInstance().getProperty(block, "action");

        if (action != null && action.equalsIgnoreCase("TOURS")) {

            List<String> tourRefIds = TourMLManager.getInstance().getProperties(block, "tour_ref");
            for (String tourRefId: tourRefIds) {
                TourRef currentTourRef = TourMLManager.getInstance().getTourRef(application, tourRefId+"-"+lang);

                if (currentTourRef != null && TourMLManager.getInstance().isTourVisible(currentTourRef)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * The title stays empty when the block has no translation_key or the key has no translation.
     * The icon arrives asynchronously, so the item is returned without one.
     */
    protected MenuItem createMenuItem(Menu menu, Block block, Context context) {
        SpannableStringBuilder title = new SpannableStringBuilder("");

        // Based on the translation key, generate text within the defaulting locale
        String key = TourMLManager.getInstance().getProperty(block, "translation_key");

        if (key != null) {
            String translation = TranslationManager.getInstance().getTranslationForDefaultLocale(context, key);
            if (translation != null) {
                title = new SpannableStringBuilder(translation);
            }
        }

        // Spans the whole title; for an empty title the span has zero length.
        if (customTypefaceSpan != null) {
            title.setSpan(customTypefaceSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // All items share group, id and order NONE, so the id cannot tell them apart; the click
        // listener below is what ties an item to its block.
        final MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, title);
        item.setTitle(title);

        final BlockPresenter presenter = new BlockPresenter();

        // Returning false does not consume the click, so default menu handling still runs after
        // the presenter.
        item.setOnMenuItemClickListener((MenuItem clickedItem) -> {
            presenter.clickBlock(context, block);
            return false;
        });

        // Colours are parsed with Integer.parseInt, so they must be signed decimal ARGB values,
        // e.g. "-16777216" is 0xFF000000, opaque black. A non-numeric value throws
        // NumberFormatException and aborts createMenu.
        String bgColor = TourMLManager.getInstance().getProperty(block, "color_bg");
        if (bgColor != null) {
            title.setSpan(new BackgroundColorSpan(Integer.parseInt(bgColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        String textColor = TourMLManager.getInstance().getProperty(block, "color_text");
        if (textColor != null) {
            title.setSpan(new ForegroundColorSpan(Integer.parseInt(textColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // An icon is fetched only when the block has asset references and one of them resolves to
        // an "image" asset.
        if (block.getAssetRefList() != null) {
            final Application application = TourMLManager.getInstance().getCurrentApplication();
            Asset asset = TourMLManager.getInstance().getAsset(application, block, "image");

            if (asset != null) {
                // The download finishes after this method has returned, so the icon is set on the
                // item later from the callback.
                DownloadManager.getInstance().downloadAsset(context, asset,
                    dataPersistence, new DownloadAssetHandler() {
                    @Override
                    public void onDownloadedAsset(DownloadAsset downloadAsset) {
                        // Only the asset's first source is used to find the downloaded file.
                        Source source = downloadAsset.getAsset().getSourceList().get(0);

                        if (source != null && source.getUri() != null) {

                            dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                @Override
                                public void onSuccessLoadSource(SourceDB sourceDB) {
                                    // No stored source means the item simply keeps no icon; the
                                    // same holds when the bitmap below cannot be decoded.
                                    if (sourceDB == null) {
                                        return;
                                    }

                                    // The file path points to the downloaded image.
                                    Bitmap bitmap = ImageFactory.createBitmapFromFilePath(context, sourceDB.getFilePath());

                                    if (bitmap != null) {
                                        item.setIcon(new BitmapDrawable(context.getResources(), bitmap));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
        return item;
    }

    /**
     * Reads the current application's menu blocks; createMenu reaches it only after hasMenu has
     * succeeded for that application.
     */
    protected List<Block> getBlocks(){
        Application application = TourMLManager.getInstance().getCurrentApplication();
        return application.getApplicationMetadata().getMenu().getBlocks();
    }

}
