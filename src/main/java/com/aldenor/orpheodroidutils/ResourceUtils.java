/*
 * Builds touch-feedback resources: the id of a theme's selectable background, and a color list
 * that dims a color while pressed.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.TypedValue;

public class ResourceUtils {

	public static int getSelectableBackgroundId(Context context, boolean borderless) {
		TypedValue tv = new TypedValue();
		// The borderless variant is requested only on API 21 and up; older versions get the
		// bounded selectable background.
		int attribute = (borderless && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
				android.R.attr.selectableItemBackgroundBorderless : android.R.attr.selectableItemBackground;
		context.getTheme().resolveAttribute(attribute, tv, true);
		return tv.resourceId;
	}

	public static ColorStateList getSelectableColorStateList(int color) {
	    int colorPressed = Color.alterAlpha(color, 0.6f);

	    // The pressed state comes first because the empty state set matches every state and would
	    // otherwise always win.
	    int[][] states = new int[][] {
	             new int[] { android.R.attr.state_pressed}, 
	             new int[] { } 
	     };

	    int[] colors = new int[] { colorPressed, color };
	    return new ColorStateList(states, colors); 
	}
	
}
