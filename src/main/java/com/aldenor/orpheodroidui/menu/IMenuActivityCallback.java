package com.aldenor.orpheodroidui.menu;

import androidx.fragment.app.Fragment;

/**
 * What the menu fragments ask of their host: close the popup on top, and tell whether a fragment
 * is the one on display.
 */
public interface IMenuActivityCallback {

    void closeLastPopUpFragment();

    boolean isCurrentFragment(Fragment fragment);
}
