/*
 * Base holder for one stop row. It binds the title, optionally prefixed by the stop's keycode, and
 * loads a thumbnail asset in the background. updateUi reads the text color and keycode flag stored
 * by initWith, so initWith is expected to run first; subclasses supply the thumbnail pixel size
 * and add their own styling after calling these methods. Thumbnail loading passes from the
 * download manager to a persistence lookup of the file path, then to Picasso on the UI thread, and
 * the progress bar shows until the image loads or fails.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.viewholder;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.ListThumbnailFormat;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;

@SuppressWarnings("FieldCanBeLocal")
public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder {

    public interface OnItemClickListener {
        public void onItemClicked(Stop stop);
    }

    /**
     * Accessed directly from outside; the grid factory, for example, sets a minimum line count on
     * text.
     */
    public TextView text;
    public ProgressBar progressBar;
    public ImageView vignette;

    protected boolean itemDisplayKeycode;
    protected int itemBGColor;
    protected int itemTextColor;
    protected ListThumbnailFormat thumbnailFormat;
    /**
     * The stop currently bound; async thumbnail callbacks compare against it to detect a rebind.
     */
    protected Stop stop;
    protected OnItemClickListener clickListener;
    protected boolean centerText;

    public BaseItemViewHolder(View itemView) {
        super(itemView);
        this.text = itemView.findViewById(R.id.list_item_text);
        this.progressBar = itemView.findViewById(R.id.list_item_progressbar);
        this.vignette = itemView.findViewById(R.id.list_item_vignette);
        // Clicks go through onItemClicked, which reports whichever stop is bound at the moment of
        // the click.
        itemView.setOnClickListener(this::onItemClicked);
    }

    protected abstract int getEstimatedVignetteSize();

    public void initWith(boolean itemDisplayKeycode, boolean centerText, int itemBGColor, int itemTextColor,
                         ListThumbnailFormat thumbnailFormat) {
        this.itemDisplayKeycode = itemDisplayKeycode;
        this.itemBGColor = itemBGColor;
        this.itemTextColor = itemTextColor;
        this.thumbnailFormat = thumbnailFormat;
        this.centerText = centerText;
    }

    public void updateUi(Stop stop, IDataPersistence dataPersistence) {
        this.stop = stop;

        String keycode = null;
        boolean isKeycodeEnabled = false;
        if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
            // The loop has no break, so if several properties are named keycode, the last one
            // wins. A property whose access throws is skipped.
            for (Property propertyTourML : stop.getPropertySet().getList()) {
                try {
                    if (propertyTourML.getName().equalsIgnoreCase("keycode")) {
                        keycode = propertyTourML.getProperty();
                    }
                    if (propertyTourML.getName().equalsIgnoreCase("poi_display_keycode")) {
                        // parseBoolean yields true only for the text true in any letter case;
                        // anything else, including null, gives false.
                        isKeycodeEnabled = Boolean.parseBoolean(propertyTourML.getProperty());
                    }
                } catch (Exception ignore) {
                }
            }
        }

        text.setTextColor(itemTextColor);
        if (stop.getTitle() != null)
            text.setText(stop.getTitle());
        else
            text.setText("");
        // A keycode of -1 is never shown. Example: keycode 12 with the title Hall gives "12 -
        // Hall", and with no title just "12". Either the holder flag or the stop's own property
        // can enable the keycode.
        if (keycode != null && !keycode.equals("-1") && (itemDisplayKeycode || isKeycodeEnabled)) {
            if (stop.getTitle() == null || stop.getTitle().isEmpty()) {
                text.setText(keycode);
            } else {
                text.setText(keycode + " - " + stop.getTitle());
            }
        }

        Tour mCurrentTour = TourMLManager.getInstance().getCurrentTour();
        Asset asset = TourMLManager.getInstance().getAsset(mCurrentTour, stop, Arrays.asList("poi_thumbnail", "list_item_image"));
        initVignetteView(asset, dataPersistence);
    }

    public void setOnClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void initVignetteView(Asset asset, final IDataPersistence dataPersistence) {
        // Without an asset, both the spinner and the image stay hidden, leaving only the text.
        if (asset == null) {
            this.progressBar.setVisibility(View.GONE);
            this.vignette.setVisibility(View.GONE);
            return;
        }

        this.progressBar.setVisibility(View.VISIBLE);
        this.vignette.setVisibility(View.GONE);

        // RecyclerView reuses holders, so a late callback checks this captured stop to avoid
        // putting an old stop's image into a row now bound to another stop.
        final Stop boundStop = this.stop;
        DownloadManager.getInstance().downloadAsset(itemView.getContext(), asset, dataPersistence,
                new DownloadAssetHandler() {
                    @Override
                    public void onDownloadedAsset(DownloadAsset downloadedAsset) {
                        // Only the first source of the downloaded asset is used for the thumbnail.
                        Source source = downloadedAsset.getAsset().getSourceList().get(0);
                        if (source != null && source.getUri() != null) {
                            dataPersistence.getSourceByUri(
                                    source.getUri(),
                                    new PersistenceHandler() {
                                        @Override
                                        public void onSuccessLoadSource(SourceDB sourceDB) {
                                            // If no record is found, or the bound stop changed
                                            // since the download began, the result is dropped.
                                            if (sourceDB == null || stop != boundStop) return;
                                            loadVignetteInView(sourceDB.getFilePath());
                                        }
                                    });
                        }
                    }
                });
    }

    private void loadVignetteInView(String filePath) {
        if (filePath != null && !filePath.isEmpty()) {
            ((Activity) vignette.getContext()).runOnUiThread(() -> {
                File vignetteFile = new File(filePath);

                int estimatedSize = getEstimatedVignetteSize();
                // The image is scaled to fit inside a square of the subclass's estimated size,
                // keeping its aspect ratio.
                Picasso.get().load(vignetteFile).resize(
                        estimatedSize,
                        estimatedSize
                ).centerInside().into(vignette, new Callback() {
                    @Override
                    public void onSuccess() {
                        vignette.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        vignette.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            });
        } else {
            // A null or empty path hides the spinner as well, so the row does not stay in a
            // loading state.
            vignette.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onItemClicked(View view) {
        // Clicks are ignored until a listener is set.
        if (this.clickListener != null)
            this.clickListener.onItemClicked(stop);
    }

}
