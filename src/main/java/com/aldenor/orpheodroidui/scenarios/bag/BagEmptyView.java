/*
 * Placeholder shown when the bag is empty; once setStop is called it displays the stop's
 * "bag_empty" property text.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;

public class BagEmptyView extends FrameLayout {
    public BagEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaching the layout to this frame makes its views children of it, which is what lets
        // findViewById in setStop find the text view.
        LayoutInflater.from(context).inflate(R.layout.bag_empty, this, true);
    }

    public void setStop(final Stop stop) {
        TextView text = findViewById(R.id.bag_empty_text);
        text.setText(TourMLManager.getInstance().getProperty(stop, "bag_empty"));
    }
}
