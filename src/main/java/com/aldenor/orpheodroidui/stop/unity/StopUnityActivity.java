package com.aldenor.orpheodroidui.stop.unity;

import android.os.Bundle;

import com.aldenor.orpheodroidui.stop.StopActivity;

/**
 * Stop activity whose setup and resume/pause hooks do nothing.
 */
public class StopUnityActivity extends StopActivity {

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
