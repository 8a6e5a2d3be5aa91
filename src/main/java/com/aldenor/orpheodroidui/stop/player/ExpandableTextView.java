/*
 * A text block that can be collapsed and expanded: the view inflates a text view and an arrow
 * button, and the collapsed state is the text view's line limit as read from the layout at
 * construction. Expanding raises the limit to Integer.MAX_VALUE. A tap on the text or the arrow
 * toggles the state, an upward fling expands and a downward fling collapses. setText always
 * collapses, then after layout shows the arrow only when the text is cut short. Background and
 * text colors come from ThemeManager theme properties.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;

/**
 *
 * ExpandableTextView
 *
 * TextView that allow to expand and collapse a text block on click.
 */
public class ExpandableTextView extends FrameLayout {

    private ImageView button;
    private TextView textView;
    /**
     * Line limit from the inflated layout; isCollapsed treats the text as collapsed exactly when
     * the current limit equals this value.
     */
    private int maxLines;

    public ExpandableTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.expandable_text_view, this, true);

        textView = findViewById(R.id.expandable_textview_text);

        // Detect single tap and vertical fling
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggle();

                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A negative velocityY is an upward fling, since screen y grows downward; after
                // expand the second check cannot also fire, because it needs a positive velocity.
                if (isCollapsed() && velocityY < 0) {
                    expand();
                }
                if (!isCollapsed() && velocityY > 0) {
                    collapse();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        // Every touch on the text goes to the gesture detector and is consumed by returning true,
        // so the text view's own touch handling never runs.
        textView.setOnTouchListener((view, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        maxLines = textView.getMaxLines();

        // Collapse and expand arrow
        button = findViewById( R.id.expandable_textview_btn);
        button.setOnClickListener(view -> toggle());
        Integer bgColor = ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color");
        // A theme color is used only if it is set and not fully transparent, for example an alpha
        // of 0 falls back to the gradient drawable.
        if (bgColor != null && android.graphics.Color.alpha( bgColor) > 0) {
            setBackgroundColor( bgColor);
        } else {
            setBackgroundResource( R.drawable.list_item_bg_gradient);
        }
        // The same theme text color tints the arrow through a color filter, so the text and arrow
        // match.
        if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color") != null) {
            textView.setTextColor(ThemeManager.getInstance().getProperty( "theme_gallery_image_description_text_color"));
            button.setColorFilter(ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color"));
        }

    }

    public void setText(CharSequence text) {
        textView.setText(text);
        // Detect if text is too long (text clipped)
        collapse();
        // Posted so it runs after layout, when getLayout is normally built; the arrow is shown
        // only if the last line of the collapsed layout has ellipsized characters, which needs the
        // text view to be set up to ellipsize.
        this.post(() -> {
                    int ellipsized = (textView.getLayout() == null ? 0 :
                            (textView.getLayout().getLineCount() > 0 &&
                                    textView.getLayout().getEllipsisCount(textView.getLayout().getLineCount() - 1)  > 0 ? 1 : 0));
                    button.setVisibility( (ellipsized > 0 ? View.VISIBLE : View.GONE));
                }
        );
    }

    /**
     * Returns an empty string rather than null when there is no text.
     */
    public String getText() {
        if (textView != null && textView.getText() != null) {
            return textView.getText().toString();
        }
        return "";
    }

    private boolean isCollapsed() {
        return textView.getMaxLines() == maxLines;
    }

    private void toggle() {
        if (isCollapsed()) {
            expand();
        } else {
            collapse();
        }
    }

    private void collapse() {
        textView.setMaxLines(maxLines);
        // Rotation 0 marks the collapsed state and 180 the expanded one, which flips the arrow.
        button.setRotation( 0f);
    }

    private void expand() {
        textView.setMaxLines(Integer.MAX_VALUE);
        button.setRotation( 180f);
    }

}
