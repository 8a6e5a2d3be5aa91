/*
 * Lets a horizontal scroll view be frozen by a flag that callers toggle through
 * setScrollingEnabled.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that ignores touches while scrolling is disabled, so they reach its
 * children untouched.
 */
public class LockableHorizontalScrollView extends HorizontalScrollView implements ILockableScrollView {

    private boolean scrollingEnabled = true;

    public LockableHorizontalScrollView(Context context) {
        super(context);
    }

    public LockableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while disabled keeps the scroll view from taking over a gesture its
        // children started.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Also not consumed while disabled, so the scroll view neither scrolls nor keeps the
        // gesture.
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
