/*
 * Section header for the bag list, with two kinds: objects and indices. The constructor applies
 * the theme colours once, and setStop chooses which stop property supplies the heading text based
 * on the given type.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;

public class BagSectionHeaderView extends FrameLayout {

    public enum Type {
        OBJECTS, INDICES
    }

    private final TextView textView;

    public BagSectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.bag_section, this, true);

        textView = findViewById(R.id.bag_section_header_text);
        textView.setBackgroundColor(ThemeManager.getInstance().getColor("theme_bag_section_bg_color", Color.TRANSPARENT));
        // The fallback is the colour already set by the layout, so a missing theme key leaves the
        // text colour unchanged.
        textView.setTextColor(ThemeManager.getInstance().getColor("theme_bag_section_text_color", textView.getCurrentTextColor()));
    }

    public void setStop(Stop stop, Type type) {
        // Any type other than OBJECTS, including null, reads bag_indices_section.
        textView.setText(TourMLManager.getInstance().getProperty(stop, type == Type.OBJECTS ? "bag_objects_section" : "bag_indices_section"));
    }
}
