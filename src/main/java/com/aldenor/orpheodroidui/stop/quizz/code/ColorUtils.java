package com.aldenor.orpheodroidui.stop.quizz.code;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidutils.ResourceUtils;

/**
 * Colours the code quizz controls so that a pressed control shows it.
 */
public class ColorUtils {

    private static final float CORNER_RADIUS_DP = 4;

    /**
     * Gives the view a rounded background of that colour, lighter while pressed.
     */
    public static void setBackgroundColor(View view, int color) {
        GradientDrawable background = new GradientDrawable();
        // 4 dp, converted to pixels.
        background.setCornerRadius(CORNER_RADIUS_DP * view.getResources().getDisplayMetrics().density);
        // Color state lists on GradientDrawable need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            background.setColor(ResourceUtils.getSelectableColorStateList(color));
        else
            background.setColor(color);
        view.setBackground(background);
    }

    /**
     * Uses the same selectable state list that setBackgroundColor uses from API 21, so the text
     * follows the pressed state.
     */
    public static void setTextColor(TextView view, int color) {
        view.setTextColor(ResourceUtils.getSelectableColorStateList(color));
    }
}
