package com.aldenor.orpheodroidui.scenarios;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages bubble animations in chaining mode.
 */
public class BubbleManager {
    public static final String ACTION_UPDATE = BubbleManager.class.getCanonicalName() + ".UPDATE";

    private static final long BUBBLE_DELAY = 4000;

    public static BubbleManager instance = new BubbleManager();

    /**
     * Immutable payload for one bubble; image and intent may each be null.
     */
    public static class Bubble {
        public final String text;
        public final Drawable image;
        /**
         * The action to take when the bubble is clicked.
         */
        public final Intent intent;

        public Bubble(String text, Drawable image, Intent intent) {
            this.text = text;
            this.image = image;
            this.intent = intent;
        }
    }

    private final List<Bubble> pendingBubbles = new ArrayList<>();

    private BubbleManager() {}

    /**
     * Displays any pending bubbles.
     */
    public synchronized void display(Context context, ViewGroup container) {
        float width = container.getWidth();

        LayoutTransition transition = container.getLayoutTransition();
        // The slide distance is the container's current width, so a bubble enters from fully off
        // the left edge; if the container has not been laid out yet, the width is 0 and bubbles
        // appear without sliding.
        transition.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(null, "x", -width, 0));
        transition.setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(null, "x", 0, -width));

        for (Bubble bubble : pendingBubbles) {
            View bubbleView = LayoutInflater.from(context).inflate(R.layout.view_bubble, container, false);
            TextView bubbleText = bubbleView.findViewById(R.id.bubble_text);
            bubbleText.setText(bubble.text);

            container.addView(bubbleView);

            if (bubble.image != null) {
                ImageView bubbleImageView = bubbleView.findViewById(R.id.bubble_image);
                bubbleImageView.setVisibility(View.VISIBLE);
                bubbleImageView.setImageDrawable(bubble.image);
            }

            // apply theme
            if (ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color") != null) {
                DrawableCompat.setTint(bubbleView.getBackground(), ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color"));
            }
            if (ThemeManager.getInstance().getProperty("theme_nav_bar_text_color") != null) {
                bubbleText.setTextColor(ThemeManager.getInstance().getProperty("theme_nav_bar_text_color"));
            }
            bubbleView.setOnClickListener(v -> {
                // Removing the clicked view before starting the activity means the delayed hide
                // later has nothing left to do.
                container.removeView(v);

                if (bubble.intent != null) {
                    context.startActivity(bubble.intent);
                }
            });

            // schedule to hide the bubble
            container.postDelayed(() -> {
                container.removeView(bubbleView);
            }, BUBBLE_DELAY);
        }

        // clear the pending bubbles
        pendingBubbles.clear();
    }

    /**
     * Queues a new bubble and notifies listeners that bubbles are pending.
     *
     * @param text      The text shown in the bubble.
     * @param image     The image shown in the bubble, if any.
     * @param intent    The intent to launch when the bubble is clicked.
     */
    public void push(Context context, String text, Drawable image, Intent intent) {
        // Like display, this add is synchronized, so a push cannot change the list while a display
        // is iterating it.
        synchronized (this) {
            pendingBubbles.add(new Bubble(text, image, intent));
        }

        // Listeners are only told that bubbles are pending; they must call display with their own
        // container to show them.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_UPDATE));
    }
}
