package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView in the app's font, assets/fonts/default.ttf (the one the menus and the action bar
 * use); it keeps the system font when the app ships none.
 */
public class FontTextView extends AppCompatTextView {

	private static final String FONT_PATH = "fonts/default.ttf";
	private static Typeface font;
	private static boolean fontLoaded = false;

	public FontTextView(Context context) {
		super(context);
		applyFont(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
	}

	private void applyFont(Context context) {
		if (!fontLoaded) {
			// Set before the attempt, so a missing asset is tried once per process; the font is
			// shared by every view.
			fontLoaded = true;
			try {
				font = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
			} catch (RuntimeException e) {
				font = null;
			}
		}
		// Keeps the bold or italic style already set, for example from XML.
		if (font != null)
			setTypeface(font, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
	}
}
