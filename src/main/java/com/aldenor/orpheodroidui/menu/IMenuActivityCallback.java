package com.aldenor.orpheodroidui.menu;

/**
 * What the menu fragments ask of their host: close the popup on top.
 */
public interface IMenuActivityCallback {

    /**
     * In MenuActivity this pops the top back stack entry, which closes the popup.
     */
    void closeLastPopUpFragment();
}
