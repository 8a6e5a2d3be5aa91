/*
 * A single round floor button: a text label holding the floor number and an optional icon, both
 * inflated from a layout and restyled by the setters. setColor tints the background of child 0,
 * which must be a GradientDrawable, or the cast throws ClassCastException.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

public class FloorSelectorItem extends RelativeLayout {

    private ImageView iconView;

    private TextView textView;

    public FloorSelectorItem(Context context) {
        super(context);
        init(context);
    }

    public FloorSelectorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shared by both constructors. Because inflate attaches the layout to this view, the layout's
     * root becomes child 0, which setColor depends on.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.floor_selector_item, this, true);
        this.textView = (TextView) findViewById(R.id.floor_selector_item_text);
        this.iconView = (ImageView) findViewById(R.id.floor_selector_item_icon);
    }

    public void setIndex(int index) {
        this.textView.setText(Integer.toString(index));
    }

    public void setBold(boolean bold) {
        this.textView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * The same number sets the text size in sp and the icon height in dp; for example, 12 gives
     * 12sp text and a 12dp-high icon. It needs the icon's layout params to exist already from
     * inflation.
     */
    public void setTextSize(int size) {
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        this.iconView.getLayoutParams().height = (int) ImageFactory.convertDpToPixel(getContext(), size);
    }

    public void setIconVisible(boolean visible) {
        this.iconView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setColor(int color) {
        ((GradientDrawable) this.getChildAt(0).getBackground()).setColor(color);
    }

}
