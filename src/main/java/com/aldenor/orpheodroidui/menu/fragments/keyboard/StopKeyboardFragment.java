/*
 * The keypad tab parses the typed digits as a keycode and opens the matching stop of the tour that
 * MenuFragment loaded. If the host is a menu activity, the stop is looked up here and opened
 * through that activity; otherwise StopLauncher opens it from the keycode. The display is cleared
 * only after a stop opened, or when the tab is hidden. Each resume refreshes the action bar.
 */
package com.aldenor.orpheodroidui.menu.fragments.keyboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.stop.keyboard.KeyboardActivity;

/**
 * Keypad tab: the visitor types a stop's keycode and the play button opens that stop.
 */
public class StopKeyboardFragment extends MenuFragment {

    private TextView txtDisplay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first: it loads mTour, which onPlayClicked passes to every stop lookup.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.stop_keyboard, container, false);

        // The TextView returned here is the display that onPlayClicked reads and that clear
        // empties.
        txtDisplay = KeyboardActivity.bindKeypad(view, v -> onPlayClicked());

        return view;
    }

    /**
     * Opens the stop whose keycode is the typed number; the display is cleared once it opened.
     */
    private void onPlayClicked() {
        String code = txtDisplay.getText().toString();
        // A detached fragment has no activity to open a stop from, so the click is ignored.
        if (code.isEmpty() || getActivity() == null) {
            return;
        }

        int keycode;
        try {
            // Leading zeros drop out, so typing "0042" looks up keycode 42.
            keycode = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            // more digits than an int holds: no stop has this keycode
            return;
        }

        boolean opened;
        if (getActivity() instanceof IMenuActivity) {
            Stop stop = TourMLManager.getInstance().getStopByKeycode(mTour, keycode);
            // If no stop has the keycode, openStop is not called and the display keeps the typed
            // digits.
            opened = stop != null && ((IMenuActivity) getActivity()).openStop(mTour, stop, false, false);
        } else {
            opened = StopLauncher.openStop(getActivity(), keycode, mTour);
        }

        if (opened) {
            txtDisplay.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void refresh() {
        updateActionBar();
    }

    @Override
    public void clear() {
        // The view may not exist yet when the tab is hidden before it was built.
        if (txtDisplay != null) {
            txtDisplay.setText("");
        }
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();

        // Back closes a keypad screen opened over another one
        if (brateriaActivityCallback != null && brateriaActivityCallback.isCurrentFragment(this)) {
            IBrateriaActionBar actionBar = brateriaActivityCallback.getBrateriaActionBar();
            // A keypad opened over another activity is not the task root, so Back finishes it and
            // returns there.
            if (!getActivity().isTaskRoot()) {
                actionBar.displayBack(true);
                actionBar.setOnClickBackListener(v -> getActivity().finish());
            } else {
                actionBar.displayBack(false);
            }
        }
    }
}
