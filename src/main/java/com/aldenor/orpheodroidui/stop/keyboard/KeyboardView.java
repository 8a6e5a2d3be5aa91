/*
 * Compound view that inflates a ten-key digit pad from view_keyboard and passes each key press to
 * one registered listener as the key's label text. init runs from every constructor, so all key
 * fields are bound before any setter can be called. setKeyTextColor and setKeyBackgroundColor
 * apply the same styling to each of the ten keys. A press that arrives while no listener is set is
 * dropped.
 */
package com.aldenor.orpheodroidui.stop.keyboard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ResourceUtils;

/**
 * To display the keyboard virtual button
 *
 */
public class KeyboardView extends FrameLayout {

    /**
     * Holds a single listener; setting another replaces it, and null turns key events off.
     */
    private OnKeyClickedListener onKeyClickedListener;

    private TextView key0;
    private TextView key1;
    private TextView key2;
    private TextView key3;
    private TextView key4;
    private TextView key5;
    private TextView key6;
    private TextView key7;
    private TextView key8;
    private TextView key9;

    public KeyboardView(Context context) {
        super(context);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this view makes the inflated keys its children, so the findViewById calls
        // below can find them.
        inflater.inflate(R.layout.view_keyboard, this, true);

        key0 = findViewById(R.id.keyboard_layout_keycode_0);
        key1 = findViewById(R.id.keyboard_layout_keycode_1);
        key2 = findViewById(R.id.keyboard_layout_keycode_2);
        key3 = findViewById(R.id.keyboard_layout_keycode_3);
        key4 = findViewById(R.id.keyboard_layout_keycode_4);
        key5 = findViewById(R.id.keyboard_layout_keycode_5);
        key6 = findViewById(R.id.keyboard_layout_keycode_6);
        key7 = findViewById(R.id.keyboard_layout_keycode_7);
        key8 = findViewById(R.id.keyboard_layout_keycode_8);
        key9 = findViewById(R.id.keyboard_layout_keycode_9);

        // All keys share one handler, which knows the key only by the clicked view's label.
        key0.setOnClickListener((v) -> onKeyClicked(v));
        key1.setOnClickListener((v) -> onKeyClicked(v));
        key2.setOnClickListener((v) -> onKeyClicked(v));
        key3.setOnClickListener((v) -> onKeyClicked(v));
        key4.setOnClickListener((v) -> onKeyClicked(v));
        key5.setOnClickListener((v) -> onKeyClicked(v));
        key6.setOnClickListener((v) -> onKeyClicked(v));
        key7.setOnClickListener((v) -> onKeyClicked(v));
        key8.setOnClickListener((v) -> onKeyClicked(v));
        key9.setOnClickListener((v) -> onKeyClicked(v));
    }

    public interface OnKeyClickedListener {
        /**
         * An event is sent when a key is clicked. The payload is the string label on the key.
         *
         * @param key the label of the key
         */
        void onKeyClicked(String key);
    }

    /**
     * Register a listener to handle the key clicks for this keyboard view
     *
     * @param onKeyClickedListener the listener receiving the events.
     */
    public void setOnKeyClickedListener(OnKeyClickedListener onKeyClickedListener) {
        this.onKeyClickedListener = onKeyClickedListener;
    }

    /**
     * Define the text color for each key
     *
     * @param color the color for the keyboard text
     */
    public void setKeyTextColor(int color) {
        key0.setTextColor(color);
        key1.setTextColor(color);
        key2.setTextColor(color);
        key3.setTextColor(color);
        key4.setTextColor(color);
        key5.setTextColor(color);
        key6.setTextColor(color);
        key7.setTextColor(color);
        key8.setTextColor(color);
        key9.setTextColor(color);
    }

    /**
     * Set the background color for the keys
     *
     * @param fillColor   the color to use to fill the keys
     * @param strokeColor the border color of the keys
     */
    public void setKeyBackgroundColor(int fillColor, int strokeColor) {
        setKeyBackgroundColor(key0, fillColor, strokeColor);
        setKeyBackgroundColor(key1, fillColor, strokeColor);
        setKeyBackgroundColor(key2, fillColor, strokeColor);
        setKeyBackgroundColor(key3, fillColor, strokeColor);
        setKeyBackgroundColor(key4, fillColor, strokeColor);
        setKeyBackgroundColor(key5, fillColor, strokeColor);
        setKeyBackgroundColor(key6, fillColor, strokeColor);
        setKeyBackgroundColor(key7, fillColor, strokeColor);
        setKeyBackgroundColor(key8, fillColor, strokeColor);
        setKeyBackgroundColor(key9, fillColor, strokeColor);
    }

    private void setKeyBackgroundColor(View key, int fillColor, int strokeColor) {
        // Keys without a GradientDrawable background are left as the layout draws them.
        if (!(key.getBackground() instanceof GradientDrawable))
            return;

        GradientDrawable background = (GradientDrawable) key.getBackground();

        // The color state list form of setColor needs API 21; older devices get a plain fill with
        // no pressed-state color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            background.setColor(ResourceUtils.getSelectableColorStateList(fillColor));
        } else {
            background.setColor(fillColor);
        }
        // The stroke width comes from a dimension resource and is truncated to whole pixels.
        background.setStroke((int) getResources().getDimension(R.dimen.keyboard_key_stroke_width), strokeColor);

        // Make sure the view is updated
        background.invalidateSelf();
    }


    private void onKeyClicked(View key) {
        if (!(key instanceof TextView))
            return;
        if (onKeyClickedListener == null)
            return;

        // The listener receives the key's displayed text, e.g. "7" for the key labelled 7.
        String label = ((TextView) key).getText().toString();
        onKeyClickedListener.onKeyClicked(label);
    }
}
