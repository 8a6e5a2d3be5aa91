/*
 * Holder whose thumbnail spans the full item width, with the title on a colored banner. initWith
 * fixes image scaling, gradient visibility and text alignment for the holder. updateUi runs for
 * each stop: it hides an empty title and colors the title's banner.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.viewholder;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.ListThumbnailFormat;

public class FullThumbnailViewHolder extends BaseItemViewHolder {

    public FullThumbnailViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initWith(boolean itemDisplayKeycode, boolean centerText, int itemBGColor, int itemTextColor,
                         ListThumbnailFormat thumbnailFormat) {
        super.initWith(itemDisplayKeycode, centerText, itemBGColor, itemTextColor, thumbnailFormat);

        // Auto height stretches the image to the item width and lets its height follow. Fixed
        // height, as the grid uses, fills the whole cell and crops the overflow. Other formats
        // keep the layout's own settings.
        if (thumbnailFormat == ListThumbnailFormat.FullWidthAutoHeight) {
            this.vignette.setScaleType(ImageView.ScaleType.FIT_XY);
            this.vignette.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            ));
        } else if (thumbnailFormat == ListThumbnailFormat.FullWidthFixedHeight) {
            this.vignette.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.vignette.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            ));
        }

        View gradient = this.itemView.findViewById(R.id.list_item_view_gradient);
        // Alpha ranges from 0 to 255, so the gradient shows only when the background color is
        // fully transparent.
        if (Color.alpha(itemBGColor) <= 0) {
            gradient.setVisibility(View.VISIBLE);
        } else {
            gradient.setVisibility(View.GONE);
        }

        this.text.setGravity(centerText ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        // Centered text also takes the full item height, so vertical centering applies across the
        // whole cell.
        if (centerText) {
            ViewGroup.LayoutParams params = this.text.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.text.setLayoutParams(params);
        }
    }

    @Override
    public void updateUi(Stop stop, IDataPersistence dataPersistence) {
        super.updateUi(stop, dataPersistence);
        // This is checked after the base class sets the title, so a stop with neither a title nor
        // a shown keycode loses its banner entirely.
        this.text.setVisibility(this.text.getText().length() > 0 ? View.VISIBLE : View.GONE);
        // A per-stop banner color overrides the default background color.
        Integer customBGColor = TourMLManager.getInstance().getColorProperty(stop, "poi_banner_color");
        if (customBGColor != null)
            this.text.setBackgroundColor(customBGColor);
        else
            this.text.setBackgroundColor(this.itemBGColor);
    }

    @Override
    protected int getEstimatedVignetteSize() {
        // The full display width in pixels serves as the square resize bound, because the image is
        // drawn across the item width.
        Display display = ((Activity) itemView.getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

}
