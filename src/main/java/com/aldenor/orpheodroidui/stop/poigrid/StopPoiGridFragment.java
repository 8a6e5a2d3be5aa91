/*
 * Declares no members, so it behaves exactly as StopGridFragment does.
 */
package com.aldenor.orpheodroidui.stop.poigrid;

import com.aldenor.orpheodroidui.menu.fragments.list.grid.StopGridFragment;

public class StopPoiGridFragment extends StopGridFragment {

}
