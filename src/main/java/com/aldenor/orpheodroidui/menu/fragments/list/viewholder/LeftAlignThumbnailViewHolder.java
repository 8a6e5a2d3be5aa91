/*
 * Holder that adds, for stops whose view mentions group, an HTML description and a background that
 * changes with touch state. The description comes from the first poi_description property. The
 * background uses the stop's banner color or the default color, with an altered shade for the
 * pressed, focused and selected states.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.viewholder;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.ListThumbnailFormat;
import com.aldenor.orpheodroidutils.Color;

public class LeftAlignThumbnailViewHolder extends BaseItemViewHolder {

    private TextView textDescription;

    public LeftAlignThumbnailViewHolder(View itemView) {
        super(itemView);
        this.textDescription = itemView.findViewById(R.id.list_item_webview);
    }

    @Override
    public void initWith(boolean itemDisplayKeycode, boolean centerText, int itemBGColor, int itemTextColor,
                         ListThumbnailFormat thumbnailFormat) {
        super.initWith(itemDisplayKeycode, centerText, itemBGColor, itemTextColor, thumbnailFormat);
        this.textDescription.setTextColor(itemTextColor);
    }

    @Override
    public void updateUi(Stop stop, IDataPersistence dataPersistence) {
        super.updateUi(stop, dataPersistence);

        // Stops without properties show no description and use the default background.
        boolean hasProperties = stop.getPropertySet() != null && stop.getPropertySet().getList() != null;

        String description = null;
        if (hasProperties)
        for (Property propertyTourML : stop.getPropertySet().getList()) {
            try {
                // Unlike the keycode scan in the base class, this loop stops at the first match. A
                // property whose access throws is skipped.
                if (propertyTourML.getName().equalsIgnoreCase("poi_description")) {
                    description = propertyTourML.getProperty();
                    break;
                }
            } catch (Exception ignore) {
            }
        }

        // The description is shown only for stops whose view name contains group, in any letter
        // case.
        if (description != null && stop.getView().toLowerCase().contains("group")) {
            // The description is wrapped in a full HTML document and then converted to styled text
            // by Html.fromHtml.
            String data = "<!DOCTYPE html><html><head><style type=\"text/css\"> " +
                    "body{ color:white;margin:0px;padding:0px; }" +
                    " </style> " +
                    "<title>WEBVIEW</title>" +
                    "</head><body>" + description;
            data += "</body>";
            data += "</html>";

            this.textDescription.setText(Html.fromHtml(data));
            this.textDescription.setVisibility(View.VISIBLE);
            this.textDescription.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            this.textDescription.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            this.textDescription.setVisibility(View.GONE);
        }

        Integer customBGColor = hasProperties
                ? TourMLManager.getInstance().getColorProperty(stop, "poi_banner_color") : null;
        if (customBGColor == null)
            customBGColor = this.itemBGColor;
        // The 0.8 factor passed to alterColor gives the shade used for the three interactive
        // states.
        int alteredBGColor = Color.alterColor(customBGColor, 0.8f);
        StateListDrawable backgroundSelector = new StateListDrawable();
        backgroundSelector.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(alteredBGColor));
        backgroundSelector.addState(new int[]{android.R.attr.state_focused},
                new ColorDrawable(alteredBGColor));
        backgroundSelector.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(alteredBGColor));
        // StateListDrawable uses the first matching entry, so the empty state set must come last.
        // Placed earlier, it would match every state and hide the highlight shades.
        backgroundSelector.addState(new int[]{},
                new ColorDrawable(customBGColor));
        // A new selector is built on every bind, so a rebound holder never keeps the previous
        // stop's colors.
        this.itemView.setBackground(backgroundSelector);
    }

    @Override
    protected int getEstimatedVignetteSize() {
        // The resize bound is the configured thumbnail height dimension, unlike the display width
        // used by the full-width holder.
        return textDescription.getContext().getResources().getDimensionPixelSize(R.dimen.stop_list_left_align_thumbnail_height);
    }

}
