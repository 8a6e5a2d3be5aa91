/*
 * One row of the bag list for a stop id. setStop tags the view with the id, shows the stop title,
 * loads the stop's "image" asset asynchronously and makes a click open the stop's own screen. The
 * tag lets a late image callback tell whether the row still shows the same stop.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;

public class BagItemView extends FrameLayout {
    public BagItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.bag_item, this, true);
    }

    public void setStop(final Tour tour, final String stopId) {
        // The tag is set before the load starts, so the callback compares against it; a later
        // setStop on a reused row replaces the tag and makes stale callbacks drop their bitmap.
        setTag(stopId);

        final Stop stop = TourMLManager.getInstance().getStopById(tour, stopId);

        final TextView text = findViewById(R.id.bag_item_text);
        text.setText(stop.getTitle());

        Asset imageAsset = TourMLManager.getInstance().getAsset(tour, stop, "image");
        final ImageView image = findViewById(R.id.bag_item_image);
        // With no image asset, the ImageView keeps whatever bitmap it already had.
        if(imageAsset != null) {
            AssetPresenter assetPresenter = new AssetPresenter();
            assetPresenter.getBitmapFromAsset(getContext(), imageAsset, bitmap -> {
                // Don't apply async load if view has been reused for another stop.
                if(stopId.equals(getTag())){
                    image.setImageBitmap(bitmap);
                }
            });
        }

        // The cast requires this view to have been created with an Activity context.
        this.setOnClickListener( v -> getContext().startActivity(StopIntentFactory.createStopActivityIntent((Activity)getContext(), stop) ));
    }
}
