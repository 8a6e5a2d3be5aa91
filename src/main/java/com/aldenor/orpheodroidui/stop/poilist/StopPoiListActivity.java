/*
 * Hosts a list fragment for the current stop inside the layout's frame. On a fresh start it
 * instantiates the fragment class named by a string resource, passes the stop id under "STOP_ID",
 * and adds it; pause and resume do nothing here.
 */
package com.aldenor.orpheodroidui.stop.poilist;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopPoiListActivity extends StopActivity {

    FrameLayout frameLayout;

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {

        //Step 1 : inflate the view
        setContentView(R.layout.stop_poi_list);

        frameLayout = findViewById(R.id.stop_poi_list_frame_layout);
        // Any saved state means the fragment manager restores the earlier fragment, so a new one
        // is added only on first creation.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The cast fails with ClassCastException unless the resource names StopPoiListFragment or
        // a subclass.
        StopPoiListFragment stopPoiListFragment = (StopPoiListFragment) Fragment.instantiate(this, getResources().getString(R.string.fragment_poilist));
        Bundle args = new Bundle();

        args.putString("STOP_ID", mStop.getId());
        stopPoiListFragment.setArguments(args);
        stopPoiListFragment.setRetainInstance(true);
        fragmentTransaction.add(frameLayout.getId(), stopPoiListFragment, "StopPoiListFragment" + "_" + stopPoiListFragment.getTag());

        fragmentTransaction.commit();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
