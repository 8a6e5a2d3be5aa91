/*
 * Hosts a map fragment for the current stop inside the layout's map frame. A stop property picks
 * which fragment class, named by string resources, is created; the stop id goes in under "STOP_ID"
 * and the fragment is added once, since a filled frame means it was restored.
 */
package com.aldenor.orpheodroidui.stop.poimap;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopPoiMapActivity extends StopActivity {

    FrameLayout frameLayout;

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {

        //Step 1 : inflate the view
        setContentView(R.layout.stop_poi_map);


        frameLayout = findViewById(R.id.stop_poi_map_frame_layout);
        // Skipping here keeps a restored fragment from being joined by a duplicate after
        // recreation.
        if (getSupportFragmentManager().findFragmentById(frameLayout.getId()) != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment stopPoiMapFragment;
        // A stop with "map_open_list_on_map" set gets the map-with-list fragment, any other the
        // plain map; no cast, so any Fragment class works.
        if (TourMLManager.getInstance().isProperty(mStop, "map_open_list_on_map")) {
            stopPoiMapFragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_map_list));
        }
        else {
            stopPoiMapFragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_poimap));

        }
        Bundle args = new Bundle();

        args.putString("STOP_ID", mStop.getId());
        stopPoiMapFragment.setArguments(args);
        stopPoiMapFragment.setRetainInstance(true);
        // The tag is "StopPoiMapFragment_null", as getTag() is null before the add.
        fragmentTransaction.add(frameLayout.getId(), stopPoiMapFragment, "StopPoiMapFragment" + "_" + stopPoiMapFragment.getTag());

        fragmentTransaction.commit();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
