/*
 * Base for stop screens that show a caption for the current image in a sliding-up panel.
 * updateDescription builds an HTML caption for the image at a given index. After layout, it sizes
 * the panel: a caption that fits in the collapsed panel is shown whole with dragging off. A longer
 * caption collapses to a few lines plus the image height, with dragging on. The view fields must
 * be assigned before updateDescription is called. The stop lifecycle hooks do nothing here.
 */
package com.aldenor.orpheodroidui.stop;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldenor.orpheodroidutils.slideshow.Image;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends StopActivity {

    protected SlidingUpPanelLayout slidingUpPanelLayout;
    protected RelativeLayout slidingContent;
    protected ScrollView slidingContentScrollView;
    protected TextView slidingContentDescription;
    protected ImageView slidingContentImage;

    protected List<Image> images = new ArrayList<>();

    /**
     * Number of caption lines visible in the collapsed panel, and also the line count above which
     * the panel becomes draggable.
     */
    private static final int NB_LINES_DESCRIPTION_COLLAPSED = 3;

    protected void updateDescription(int position) {
        // Any exception, such as a position outside images or an unassigned view, is printed and
        // the panel is left as it was.
        try {
            String description = "";

            if (images.get(position).description != null) {
                description = description + images.get(position).description;
            } else {
                if (images.get(position).title != null) {
                    description = description + "<b>" + images.get(position).title + "</b>";
                }
                if (images.get(position).legend != null) {
                    if (images.get(position).title != null) {
                        description = description + "<br />";
                    }
                    description = description + images.get(position).legend.toString();
                }

                if (images.get(position).copyright != null) {
                    if (images.get(position).title != null || images.get(position).legend != null) {
                        description = description + "<br />";
                    }
                    description = description + "<i>" + images.get(position).copyright + "</i>";
                }
            }

            if (!description.isEmpty()) {
                slidingContent.setVisibility(View.VISIBLE);
                slidingContentDescription.setText(Html.fromHtml(description));

                // Posting defers the measurement until the text has been laid out; before that,
                // the line count and height do not reflect the new caption.
                slidingContentDescription.post(() -> {
                    if (slidingContentDescription.getLineCount() <= NB_LINES_DESCRIPTION_COLLAPSED) {
                        // The panel height fits the whole description
                        slidingUpPanelLayout.setPanelHeight(slidingContentDescription.getHeight());

                        // Disable the touch gesture of the panel
                        slidingUpPanelLayout.setTouchEnabled(false);

                        updateSlidingUpPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED, false);
                    } else {
                        // Enable the touch gesture of the panel
                        slidingUpPanelLayout.setTouchEnabled(true);
                        // Set collapsed height to certain size of text
                        slidingUpPanelLayout.setPanelHeight(
                                ((slidingContentDescription.getLineHeight() + (int) slidingContentDescription.getLineSpacingExtra())
                                        * NB_LINES_DESCRIPTION_COLLAPSED)
                                        + slidingContentImage.getHeight());

                        updateSlidingUpPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                    }
                });
            } else {
                // An empty caption hides the panel by giving it zero height; slidingContent's
                // visibility is not changed.
                slidingUpPanelLayout.setPanelHeight(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The image inside the panel is shown only when displayImage is true; otherwise it is removed
     * from layout with GONE.
     */
    protected void updateSlidingUpPanelState(SlidingUpPanelLayout.PanelState state, boolean displayImage) {
        slidingUpPanelLayout.setPanelState(state);

        this.slidingContentImage.setVisibility(displayImage ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void finishActivity() {

    }
}
