/*
 * Declares no members, so it behaves exactly as StopListFragment does.
 */
package com.aldenor.orpheodroidui.stop.poilist;

import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;

public class StopPoiListFragment extends StopListFragment {

}
