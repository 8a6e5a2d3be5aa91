/*
 * Draws a text-only map marker whose background is a state-list drawable tinted with theme colors,
 * with a fixed height and a width that wraps the title text. The constructor installs the selector
 * background before tinting it, because the overridden setBackgroundColor casts the background to
 * a StateListDrawable. setBackgroundSelected later swaps in dimmed text, fill and border colors,
 * and updateSize reapplies the layout size each time the map scale changes.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;
import com.qozix.tileview.markers.MarkerLayout;

/**
 * Version du marker simple sans image
 * La largeur de la balise s'adapte automatiquement à son texte
 */
public class MarkerAuto extends Marker {

    public String title;
    public int width;
    public int height;
    /**
     * When true, updateSize still stores the scale used for the trigger circles but leaves the
     * layout parameters untouched.
     */
    private boolean disableUpdateSize = false;
    private int textColor;
    private int backgroundColor;
    private int borderColor;

    /**
     * Both factors are passed to the shared Color helpers to dim the text, fill and border of a
     * selected marker.
     */
    private static final float selectedAlphaFactor = 0.7f;
    private static final float selectedColorFactor = 0.7f;

    public MarkerAuto(Context context) {

        super(context);

        setTransformationMethod(null);
        setPadding(20, 0, 20, 0);

        setEllipsize(null);
        setHorizontallyScrolling(false);
        setGravity(Gravity.CENTER);

        // The minimum size follows screen density: at 480 dpi both width and height start at 96
        // pixels.
        width = height = getResources().getDisplayMetrics().densityDpi / 5;

        setMinHeight(height);
        setMinWidth(width);

        textColor = Color.WHITE ;
        setTextColor(textColor);

        ThemeManager themeManager = ThemeManager.getInstance();
        int mapPoiBgColor = context.getResources().getColor(R.color.map_poi_bg);
        backgroundColor = themeManager.getColor("theme_map_marker_bg_color", mapPoiBgColor);
        borderColor = themeManager.getColor("theme_map_marker_border_color", Color.TRANSPARENT);

        // Must come before setBackgroundColor below, whose override casts the background to
        // StateListDrawable and its current state to GradientDrawable.
        setBackgroundResource(R.drawable.map_rect_poi_selector);
        setBackgroundColor(backgroundColor);
    }

    public void setTitle(String title) {
        this.title = title;
        setText(title);
    }

    @Override
    public void setBackgroundColor(int color) {

        StateListDrawable stateListDrawable = (StateListDrawable) getBackground();
        // Only the drawable of the state currently shown is tinted, and its stroke is reset to the
        // border color at the marker stroke width.
        GradientDrawable drawableNormal = (GradientDrawable) stateListDrawable.getCurrent();
        drawableNormal.setColor(color);

        if (getBackground().getCurrent() instanceof GradientDrawable) {

            Drawable drawable = getBackground().getCurrent();
            ((GradientDrawable) drawable).setStroke((int) getResources().getDimension(R.dimen.map_marker_stroke_width),
                    borderColor);
            drawable.invalidateSelf();
        }

    }

    public void setBackgroundSelected() {

        Drawable drawable;

        setTextColor(com.aldenor.orpheodroidutils.Color.alterAlpha(com.aldenor.orpheodroidutils.Color.alterColor(textColor, selectedColorFactor), selectedAlphaFactor));

        // A black background switches to a dedicated grey resource instead of a dimmed tint. Any
        // other color goes through setBackgroundColor, which resets the border to the normal color
        // before the dimmed stroke below replaces it.
        if (backgroundColor == Color.BLACK) {
            setBackgroundResource(R.drawable.map_rect_poi_grey);
        } else {
            setBackgroundColor(com.aldenor.orpheodroidutils.Color.alterAlpha(com.aldenor.orpheodroidutils.Color.alterColor(backgroundColor, selectedColorFactor), selectedAlphaFactor));
        }

        if (getBackground().getCurrent() instanceof GradientDrawable) {

            drawable = getBackground().getCurrent();
            ((GradientDrawable) drawable).setStroke((int) getResources().getDimension(R.dimen.map_marker_stroke_width),
                    com.aldenor.orpheodroidutils.Color.alterAlpha(com.aldenor.orpheodroidutils.Color.alterColor(borderColor, selectedColorFactor), selectedAlphaFactor));
            drawable.invalidateSelf();
        }
    }

    @Override
    public void updateSize(float scale) {
        super.updateSize(scale);

        // Width goes back to wrapping the text and height to the density-based value, so the scale
        // is not applied to the layout itself.
        MarkerLayout.LayoutParams markerLayoutParams = (MarkerLayout.LayoutParams) getLayoutParams();
        if (markerLayoutParams != null && !disableUpdateSize) {
            markerLayoutParams.width = MarkerLayout.LayoutParams.WRAP_CONTENT;
            markerLayoutParams.height = height;

            setLayoutParams(markerLayoutParams);
        }

    }

    public void setDisableUpdateSize(boolean disableUpdateSize) {
        this.disableUpdateSize = disableUpdateSize;
    }
}
