/*
 * A StopActivity that only shows the stop_qrcode layout, leaving popup closing, resume, pause and
 * the base initialisation hook as no-ops.
 */
package com.aldenor.orpheodroidui.scenarios;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivityCallback;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopQRCodeActivity extends StopActivity implements IMenuActivityCallback {
    /*
        UI
     */
    @Override
    public void closeLastPopUpFragment() {

    }

    @Override
    public boolean isCurrentFragment(Fragment fragment) {
        // Every fragment is reported as current to the menu callback.
        return true;
    }

    /*
        Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set after the base onCreate; the empty initStopActivity override adds no
        // stop setup of its own.
        setContentView(R.layout.stop_qrcode);
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {

    }

    /*
     * resume
     */
    @Override
    public void resume()
    {
        // empty
    }

    /*
     * pause
     */
    @Override
    public void pause()
    {
        // empty
    }
}
