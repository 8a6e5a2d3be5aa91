/*
 * Fills a navigation Menu; NavigationViewActivity loads the implementation by class name.
 */
package com.aldenor.orpheodroidui.navigation;

import android.content.Context;
import android.view.Menu;

public interface IMenuFactory {
    void createMenu(Menu menu, Context context);
}
