/*
 * Shows a code entry as one equal-width text cell per pattern character and keeps the typed text
 * in a buffer that never outgrows the pattern. Each change to the pattern, the buffer or the
 * colours redraws every cell through updateCells. Separator cells always show the pattern's own
 * character and stay transparent. Any typed character fills the next cell; it is not compared with
 * the pattern here.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * The code being typed, one cell per character of the pattern (the answer). Separators of the
 * pattern (SPECIAL_CHARS) are shown as they are and typed automatically; the other cells fill with
 * the typed characters.
 */
public class CodeField extends LinearLayout {

    public static final String[] SPECIAL_CHARS = {" ", "-", ".", "/", ":"};

    /**
     * The answer's shape; once setPattern has run, the number of cells equals its length.
     */
    private String pattern = "";
    private final StringBuilder text = new StringBuilder();
    private int areaBackgroundColor = Color.LTGRAY;
    private int textColor = Color.BLACK;

    public CodeField(Context context) {
        this(context, null);
    }

    public CodeField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        removeAllViews();
        int margin = (int) (2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pattern.length(); i++) {
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            params.setMargins(margin, 0, margin, 0);
            addView(cell, params);
        }
        // clear runs last so the buffer starts with any leading separators; for example, pattern
        // "-12" starts as "-".
        clear();
    }

    public void setAreaBackgroundColor(int color) {
        areaBackgroundColor = color;
        updateCells();
    }

    public void setTextColor(int color) {
        textColor = color;
        updateCells();
    }

    /**
     * Ignored once the code is complete.
     */
    public void appendCharacter(char ch) {
        if (text.length() >= pattern.length())
            return;
        text.append(ch);
        // Separators right after the new character are filled at once. With pattern "12-34",
        // typing 1 then 2 gives "12-"; after 3 and 4 the buffer is full and further keys are
        // ignored.
        appendSeparators();
        updateCells();
    }

    /**
     * The typed code, separators included.
     */
    public String getText() {
        return text.toString();
    }

    public void clear() {
        text.setLength(0);
        appendSeparators();
        updateCells();
    }

    private void appendSeparators() {
        // Stops at the first non-separator or at the end of the pattern, so the buffer never grows
        // past the pattern length.
        while (text.length() < pattern.length() && isSpecialChar(pattern.charAt(text.length())))
            text.append(pattern.charAt(text.length()));
    }

    private static boolean isSpecialChar(char ch) {
        return Arrays.asList(SPECIAL_CHARS).contains(String.valueOf(ch));
    }

    private void updateCells() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView cell = (TextView) getChildAt(i);
            // Relies on the child count matching the pattern length, as setPattern builds it.
            boolean separator = isSpecialChar(pattern.charAt(i));
            if (separator)
                cell.setText(String.valueOf(pattern.charAt(i)));
            else
                cell.setText(i < text.length() ? String.valueOf(text.charAt(i)) : "");
            cell.setTextColor(textColor);
            cell.setBackgroundColor(separator ? Color.TRANSPARENT : areaBackgroundColor);
        }
    }
}
