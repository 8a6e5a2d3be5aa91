/*
 * Rebuilds a grid of clickable keys from a character array. A new horizontal row starts every
 * KEYS_PER_ROW keys, each key takes one weight unit, and a click passes its character to whatever
 * listener is set at that moment.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * On-screen keyboard of the code quizz: one key per given character, in rows of KEYS_PER_ROW.
 */
public class CodeKeyboard extends LinearLayout {

    private static final int KEYS_PER_ROW = 6;

    public interface OnKeyListener {
        void onKey(char ch);
    }

    private OnKeyListener keyListener;

    public CodeKeyboard(Context context) {
        this(context, null);
    }

    public CodeKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setKeyListener(OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setKeys(char[] keys, int keyBgColor, int keyTextColor) {
        removeAllViews();
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        // With no keys nothing is added; otherwise the first pass makes a row, so row is never
        // null when a key is added.
        for (int i = 0; i < keys.length; i++) {
            if (i % KEYS_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                // Keeps the keys of a shorter last row as wide as the others.
                row.setWeightSum(KEYS_PER_ROW);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Captured per key, so each click listener reports its own character.
            final char ch = keys[i];
            TextView key = new TextView(getContext());
            key.setText(String.valueOf(ch));
            key.setGravity(Gravity.CENTER);
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            key.setPadding(0, 2 * margin, 0, 2 * margin);
            ColorUtils.setBackgroundColor(key, keyBgColor);
            ColorUtils.setTextColor(key, keyTextColor);
            key.setOnClickListener(v -> {
                // The listener is read on click, so setKeyListener may be called before or after
                // setKeys.
                if (keyListener != null)
                    keyListener.onKey(ch);
            });
            // Width comes from the weight: with 10 keys, the second row holds 4, and each is still
            // one sixth of the row.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(margin, margin, margin, margin);
            row.addView(key, params);
        }
    }
}
