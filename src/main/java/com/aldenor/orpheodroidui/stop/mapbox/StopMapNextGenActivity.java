/*
 * Hosts a map fragment for the current stop. After the layout is set, the fragment class named by
 * a string resource is created, given the stop id under "STOP_ID", retained across configuration
 * changes and added to the frame. If the frame already holds a fragment, nothing is added.
 */
package com.aldenor.orpheodroidui.stop.mapbox;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopMapNextGenActivity extends StopActivity {

    FrameLayout frameLayout;
    @Override
    protected void initStopActivity(Bundle savedInstanceState) {

        this.setContentView(R.layout.stop_poi_map);
        frameLayout = this.findViewById(R.id.stop_poi_map_frame_layout);
        // After recreation, the fragment manager restores the earlier fragment, so adding another
        // would stack a second map.
        if (this.getSupportFragmentManager().findFragmentById(frameLayout.getId()) != null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("STOP_ID", mStop.getId());
        Fragment fragment = Fragment.instantiate(this, this.getResources().getString(R.string.fragment_map_nextgen));
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);

        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        // getTag() is still null before the fragment is added, so the tag becomes
        // "StopMapNextGen_null".
        t.add(frameLayout.getId(), fragment,"StopMapNextGen_" + fragment.getTag());
        t.commit();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }


}
