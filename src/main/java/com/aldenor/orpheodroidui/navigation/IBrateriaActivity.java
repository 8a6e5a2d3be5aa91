/*
 * Lets fragments reach their host's action bar and ask whether they are current.
 */
package com.aldenor.orpheodroidui.navigation;

import androidx.fragment.app.Fragment;

public interface IBrateriaActivity {
    IBrateriaActionBar getBrateriaActionBar();
    boolean isCurrentFragment(Fragment fragment);
}
