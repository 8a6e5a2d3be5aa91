package com.aldenor.orpheodroidutils.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span that draws its text with the given Typeface (for example a font from the assets).
 */
public class CustomTypefaceSpan extends TypefaceSpan {

	private final Typeface typeface;

	public CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		// Measuring and drawing change the paint the same way, so laid-out widths match the drawn
		// text.
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		// the bold or italic asked for by the text and missing from the font is faked
		Typeface old = paint.getTypeface();
		// Text bold italic with a bold-only font leaves ITALIC missing, so only the skew is faked.
		int missing = (old == null ? 0 : old.getStyle()) & ~typeface.getStyle();
		if ((missing & Typeface.BOLD) != 0)
			paint.setFakeBoldText(true);
		if ((missing & Typeface.ITALIC) != 0)
			paint.setTextSkewX(-0.25f);
		paint.setTypeface(typeface);
	}
}
