/*
 * Hosts the keypad fragment for one stop, passing the launching intent's "stop" extra to the
 * fragment as "STOP_ID". The fragment class is named by a string resource and created through
 * Fragment.instantiate. It is added only on first creation, since after recreation the fragment
 * manager restores it. Phones are locked to portrait while tablets may rotate.
 */
package com.aldenor.orpheodroidui.stop.keyboard;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

public class StopKeyboardActivity extends NavigationViewActivity {

    @Override
    protected void initActivity(Application tourmlApplication, Bundle savedInstanceState) {
        setContentView(R.layout.stop_poi_keyboard);

        // adding the keyboard fragment
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.stop_poi_keyboard_frame_layout);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Bundle args = new Bundle();
        args.putString("STOP_ID", getIntent().getExtras().getString("stop"));

        // A non-null saved state means the fragment manager has already restored the fragment, and
        // adding it again would create a second copy.
        if (savedInstanceState == null) {
            Fragment keyboardFragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_keyboard));
            keyboardFragment.setArguments(args);
            keyboardFragment.setRetainInstance(true);

            fragmentTransaction.add(frameLayout.getId(), keyboardFragment, "StopKeyboardFragment_" + keyboardFragment.getTag());
            fragmentTransaction.commit();
        }

        // The isTablet boolean resource decides whether the portrait lock applies.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // lock phones to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }
}
