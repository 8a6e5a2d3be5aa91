/*
 * Restores every part of the SlidingUpPanelLayout state except the entry under "sliding_state", so
 * the panel does not come back in its saved state after a restore.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview.maplist;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * A {@link SlidingUpPanelLayout} that drops its saved panel state when the instance state
 * is restored.
 */
public class NoRestoreSlidingUpPanelLayout extends SlidingUpPanelLayout {
    public NoRestoreSlidingUpPanelLayout(Context context) {
        super(context);
    }

    public NoRestoreSlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoRestoreSlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // Only Bundle states are edited. The key must be removed before the super call reads the
        // bundle, and the removal changes the bundle that was passed in.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            bundle.remove("sliding_state");
        }
        super.onRestoreInstanceState(state);
    }
}
