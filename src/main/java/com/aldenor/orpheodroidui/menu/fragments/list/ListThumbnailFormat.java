package com.aldenor.orpheodroidui.menu.fragments.list;

/**
 * This enum allows to display thumbnail on each {@link com.aldenor.orpheodroidui.menu.fragments.list.ListAdapter} item.
 */
public enum ListThumbnailFormat {
    /**
     * Display a left align thumbnail on each item
     */
    LeftAlign,
    /**
     * Display a full width thumbnail with a fixed height
     */
    FullWidthFixedHeight,
    /**
     * Display a full width thumbnail with auto height
     */
    FullWidthAutoHeight
}
