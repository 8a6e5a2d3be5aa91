/*
 * Shows the stops that follow the current stop as a grid of tappable tiles, each with an optional
 * title and thumbnail, and opens the chosen stop on tap. initStopActivity sets the layout and
 * title, then initGrid asks TourMLManager for the next stops of mStop in mTour. It stores them in
 * stops, sizes the grid by orientation and count, and adds one item view per stop. Each item's tag
 * holds its index into stops, which the click handler uses to find the stop again. A configuration
 * change rebuilds the grid so the columns follow the new orientation, and thumbnails arrive
 * asynchronously through DownloadManager and the persistence layer.
 */
package com.aldenor.orpheodroidui.stop.interactive;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ui.FontTextView;

import java.util.List;

public class StopInteractiveActivity extends StopActivity implements View.OnClickListener {

    private GridLayout grid;
    private IDataPersistence dataPersistence;
    private LayoutInflater mInflater;

    /**
     * Item tags index into this list; initGrid reassigns it and rebuilds every item together, so
     * tags and list stay in step.
     */
    private List<Stop> stops;

    /**
     * Initializes the stop screen.
     *
     * @param savedInstanceState the Activity state
     */
    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below can find its views.
        setContentView(R.layout.stop_interactive);

        FontTextView txtTitle = (FontTextView) findViewById(R.id.stop_interactive_text);
        grid = (GridLayout) findViewById(R.id.stop_interactive_grid_layout);

        dataPersistence = new DataFilesPersistence(this);
        mInflater = LayoutInflater.from(this);

        // TITLE
        String title = TourMLManager.getInstance().getProperty(mStop, "poi_interactive_text");
        // A missing or empty property keeps the title text defined in the layout.
        if (title != null && title.length() > 0)
            txtTitle.setText(title);

        initGrid();
    }

    private void initGrid() {
        // Clearing first keeps a rebuild after a configuration change from appending a second set
        // of items.
        grid.removeAllViews();

        stops = TourMLManager.getInstance().getNextStops(mTour, mStop);
        // With no next stops the grid stays empty, so no item can be clicked and stops is never
        // indexed.
        if (stops == null)
            return;

        // Landscape uses one column per stop up to three, so 2 stops give 2 columns and 5 give 3.
        // Portrait uses one column for up to three stops and two beyond that, so 4 stops give 2
        // columns in 2 rows.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            grid.setColumnCount(Math.min(stops.size(), 3));
        else grid.setColumnCount(stops.size() <= 3 ? 1 : 2);

        // Row weight passed to each item: 0.5 for three or fewer stops, otherwise 1.
        float size = stops.size() <= 3 ? 0.5f : 1f;

        // The value is read only when isProperty reports the key, and any value other than "true"
        // (case ignored) keeps titles shown.
        boolean isHideTitle = TourMLManager.getInstance().isProperty(mStop, "poi_interactive_hide_item_title")
                && TourMLManager.getInstance().getProperty(mStop, "poi_interactive_hide_item_title").equalsIgnoreCase("true");

        for (int i = 0; i < stops.size(); i++) {
            View item = createInteractiveItemView(i, size, isHideTitle);
            grid.addView(item);
        }
    }

    /**
     * Builds one tile for stops[i], or returns null when i is out of range, which initGrid's loop
     * never passes.
     */
    private View createInteractiveItemView(int i, float sizeItemView, boolean isHideTitle) {
        if (i >= stops.size())
            return null;

        Stop stop = stops.get(i);

        // Inflating against grid without attaching resolves layout params for the grid; initGrid
        // adds the view itself.
        LinearLayout item = (LinearLayout) mInflater.inflate(R.layout.stop_interactive_item, grid, false);
        item.setTag(i);
        // The row spec weight is sizeItemView and the column weight is 1/n, so with 4 stops each
        // column weighs 0.25. Width and height are zeroed so the weights alone share out the
        // grid's space.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, sizeItemView),
                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f / stops.size()));
        params.height = 0;
        params.width = 0;
        item.setLayoutParams(params);

        TextView txtTitle = (TextView) item.findViewById(R.id.stop_interactive_item_text);

        // Hide or init the item title
        if (isHideTitle) {
            txtTitle.setVisibility(View.GONE);
        } else {
            String title = TourMLManager.getInstance().getProperty(stop, "poi_title");
            if (title != null && title.length() > 0) {
                txtTitle.setText(title);
            }
        }

        // list_item_image is preferred and poi_thumbnail is the fallback; with neither, the
        // layout's default image stays.
        Asset asset = TourMLManager.getInstance().getAsset(mTour, stop, "list_item_image");
        if (asset == null)
            asset = TourMLManager.getInstance().getAsset(mTour, stop, "poi_thumbnail");

        // Thumbnail, if any
        if (asset != null) {

            final ImageView image = (ImageView) item.findViewById(R.id.stop_interactive_item_image);
            DownloadManager.getInstance().downloadAsset(this, asset, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(DownloadAsset download) {
                    Asset asset = download.getAsset();

                    Source source = asset.getSourceList().get(0);
                    // The thumbnail comes from the asset's first source; without a URI the image
                    // is left as it is.
                    if (source == null || source.getUri() == null) {
                        return;
                    }

                    // Looks up the stored record for the downloaded URI to get a local file path,
                    // then decodes that file.
                    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            Log.d(getClass().getSimpleName(), "On Succeed Load Source ");
                            if (source == null) {
                                return;
                            }

                            // mInflater was created from this activity, so its context is the
                            // activity.
                            Bitmap bmp = ImageFactory.createBitmapFromFilePath(mInflater.getContext(), source.getFilePath());
                            if (bmp != null) {
                                image.setImageBitmap(bmp);
                            } else {
                                Log.d(getClass().getSimpleName(), "bmp is null");
                            }
                        }
                    });
                }
            });
        }

        // Every tile shares the activity as listener; onClick tells tiles apart by their index
        // tag.
        item.setOnClickListener(this);

        return item;
    }

    // ----------------------------------------------------------------------------------
    // Managing Clicks on interactive items
    // ----------------------------------------------------------------------------------

    private void onInteractiveItemClicked(LinearLayout item) {
        // The tag was stored as a boxed Integer in createInteractiveItemView, so the cast unboxes
        // it back to the index.
        int i = (int) item.getTag();
        Stop stop = stops.get(i);
        if (stop == null)
            return;

        // A list_item_poi_ref property redirects the tile to the stop with that id in mTour;
        // otherwise the listed stop itself opens.
        String stopId = TourMLManager.getInstance().getProperty(stop, "list_item_poi_ref");
        if (stopId != null)
            stop = TourMLManager.getInstance().getStopById(mTour, stopId);

        if (stop != null) // the referenced stop may not be found
            startNextActivity(stop);
    }

    // ----------------------------------------------------------------------------------
    // Managing Clicks on interactive items
    // ----------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Tiles are the only LinearLayouts registered with this listener.
        if (v instanceof LinearLayout) {
            onInteractiveItemClicked((LinearLayout) v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding recomputes the column count for the new orientation. Android calls this only
        // for changes the activity declares it handles itself.
        initGrid();
    }

    @Override
    public void pause() {
        // nothing to pause
    }

    @Override
    public void resume() {
        // nothing to resume
    }

    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * Subclasses may override this to change how the chosen stop is opened.
     */
    protected void startNextActivity(Stop nextStop) {
        // we start the corresponding stop Activity
        startActivity(StopIntentFactory.createStopActivityIntent(this, nextStop));
    }
}
