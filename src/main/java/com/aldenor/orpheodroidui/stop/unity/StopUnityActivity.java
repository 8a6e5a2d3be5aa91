/*
 * Turns a stop title received as the "poi_name" extra into a "stop" id extra before the shared
 * stop setup runs; the stop screen's own hooks are left empty.
 */
package com.aldenor.orpheodroidui.stop.unity;

import android.os.Bundle;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopUnityActivity extends StopActivity {

    /**
     * The route names the stop by its title ("poi_name"); the stop screen reads its id ("stop").
     */
    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        String poiName = getIntent().getStringExtra("poi_name");
        // An existing "stop" extra is never overwritten, and when several stops share the title
        // only the first match is used.
        for (Stop stop : TourMLManager.getInstance().getCurrentTour().getStopList())
            if (poiName != null && poiName.equals(stop.getTitle()) && !getIntent().hasExtra("stop"))
                getIntent().putExtra("stop", stop.getId());
        super.initActivity(application, savedInstanceState);
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }
}
