package com.aldenor.orpheodroidui.stop.quizz;

/**
 * A scroll view whose scrolling can be switched off, e.g. while a piece is dragged out of it.
 */
public interface ILockableScrollView {

    /**
     * While false, the view must not scroll on touch.
     */
    void setScrollingEnabled(boolean enabled);
}
