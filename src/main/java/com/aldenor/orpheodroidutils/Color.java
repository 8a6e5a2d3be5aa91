package com.aldenor.orpheodroidutils;

/**
 * Colour maths on ARGB ints. Named like android.graphics.Color, so callers qualify one of them.
 */
public class Color {

	/**
	 * Multiplies the red, green and blue parts by factor (0.8 gives the darker "pressed" shade),
	 * capped at 255; alpha is kept.
	 */
	public static int alterColor(int color, float factor) {
		return android.graphics.Color.argb(android.graphics.Color.alpha(color),
				scale(android.graphics.Color.red(color), factor),
				scale(android.graphics.Color.green(color), factor),
				scale(android.graphics.Color.blue(color), factor));
	}

	/**
	 * Multiplies the alpha part by factor (0.3 makes it 30% as opaque); the colour is kept.
	 */
	public static int alterAlpha(int color, float factor) {
		// The scaled alpha goes back into the top byte. Alpha 0x80 at 0.3 rounds to 38.
		return (scale(android.graphics.Color.alpha(color), factor) << 24) | (color & 0x00FFFFFF);
	}

	private static int scale(int component, float factor) {
		// Clamped to 0..255 so any factor still gives a valid component. 200 at 1.5 gives 255, and
		// 200 at 0.8 gives 160.
		return Math.max(0, Math.min(255, Math.round(component * factor)));
	}
}
