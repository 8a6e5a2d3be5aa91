/*
 * Reuses the keypad screen and changes only two things: the action bar title and the play handler.
 * The play handler dispatches on the typed code.
 */
package com.aldenor.orpheodroidui.debug;

import android.content.Intent;
import android.view.View;

import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.keyboard.KeyboardActivity;

/**
 * Hidden debug keypad (seven taps on the action bar). The code typed before play chooses the
 * action: 1 logcat viewer, 2 UART monitor, 3 toggle debug mode, 4 toggle forced speaker, 0 quit
 * the app.
 */
public class DebugKeyboardActivity extends KeyboardActivity {

    @Override
    protected void initActionBar() {
        // Shows the debug title instead of the keypad's usual one.
        actionBar.setTitle(getString(R.string.title_debug));
    }

    @Override
    protected void onPlayClicked(View v) {
        String code = txtDisplay.getText().toString();
        // Clears the display before acting, so the next code starts empty whether or not this one
        // was known.
        txtDisplay.setText("");

        // Matches the whole typed string exactly. For example, "01", "11" or an empty entry all
        // fall to the unknown-code toast.
        switch (code) {
            case "1":
                startActivity(new Intent(this, LogcatActivity.class));
                break;
            case "2":
                startActivity(new Intent(this, UartDebugActivity.class));
                break;
            case "3":
                // Flips a static flag. The toast then reads the new value, so it reports the mode
                // now in force.
                BrateriaApplication.isDebugModeEnabled = !BrateriaApplication.isDebugModeEnabled;
                BrateriaApplication.showToast(this, getString(BrateriaApplication.isDebugModeEnabled ? R.string.debug_mode_on : R.string.debug_mode_off));
                break;
            case "4":
                ((BrateriaApplication) getApplication()).toggleForceSpeaker();
                break;
            case "0":
                // setPackage limits this broadcast to receivers of this app's own package.
                sendBroadcast(new Intent("orpheodroid.KILL").setPackage(getPackageName()));
                break;
            default:
                BrateriaApplication.showToast(this, getString(R.string.debug_unknown_code));
                break;
        }
    }
}
