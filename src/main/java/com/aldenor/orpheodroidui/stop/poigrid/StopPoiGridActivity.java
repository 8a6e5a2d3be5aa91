/*
 * Hosts a grid fragment for the current stop inside the layout's frame. On first creation it
 * instantiates the fragment class named by a string resource, passes the stop id under "STOP_ID",
 * and adds it to the frame; pause and resume do nothing here.
 */
package com.aldenor.orpheodroidui.stop.poigrid;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopPoiGridActivity extends StopActivity {

    FrameLayout frameLayout;

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {

        //Step 1 : inflate the view
        setContentView(R.layout.stop_poi_list);

        frameLayout = findViewById(R.id.stop_poi_list_frame_layout);
        // The fragment manager restores fragments after recreation, so adding again when the frame
        // is already filled would stack a second grid.
        if (getSupportFragmentManager().findFragmentById(frameLayout.getId()) != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The cast requires the resource to name StopPoiGridFragment or a subclass; any other
        // class throws ClassCastException.
        StopPoiGridFragment stopPoiGridFragment = (StopPoiGridFragment) Fragment.instantiate(this, getResources().getString(R.string.fragment_poigrid));
        Bundle args = new Bundle();

        args.putString("STOP_ID", mStop.getId());
        stopPoiGridFragment.setArguments(args);
        stopPoiGridFragment.setRetainInstance(true);
        // getTag() is still null before the add, so the tag becomes "StopPoiGridFragment_null".
        fragmentTransaction.add(frameLayout.getId(), stopPoiGridFragment, "StopPoiGridFragment" + "_" + stopPoiGridFragment.getTag());

        fragmentTransaction.commit();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
