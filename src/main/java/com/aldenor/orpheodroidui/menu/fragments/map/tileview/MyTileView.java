/*
 * A TileView that passes every scale change to one optional listener after the base class has
 * handled it. registerForScaleChanged replaces any earlier listener, and passing null stops
 * notifications.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview;

import android.content.Context;
import android.util.AttributeSet;

import com.qozix.tileview.TileView;

public class MyTileView extends TileView{


    private ScaleChangedListener listner = null;

    public interface ScaleChangedListener {
        void onScaleChanged(float newScale, float oldScale);
    }

    public MyTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyTileView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Only this constructor turns off child clipping; the other two leave the inherited setting.
     */
    public MyTileView(Context context) {
        super(context, null);
        setClipChildren(false);
    }

    @Override
    public void onScaleChanged(float currentScale, float previousScale) {
        // The base class handles the change first; the listener is called afterwards with the same
        // current and previous scale values.
        super.onScaleChanged(currentScale, previousScale);
        if (listner != null){
            listner.onScaleChanged(currentScale, previousScale);
        }
    }

    public void registerForScaleChanged(ScaleChangedListener listener){
        this.listner = listener;
    }

}
