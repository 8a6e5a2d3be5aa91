/*
 * Formats strings: it pulls an integer out of text, renders a duration as minutes and seconds, and
 * wraps an HTML fragment in a page with a set font size and margin.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;

import java.util.Locale;

public class StringFormat {
	
	/**
	 * Get the integer from a string
	 */
	public static int getNumberFromString(String string) {
		try {
			// Non-digits are removed first, so ab12c3 gives 123 and -5 gives 5; no digits, null
			// input, or a value too large for int all return -1.
			return Integer.parseInt(string.replaceAll("[^0-9]", ""));
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Format a duration given in seconds
	 */
	public static String getDurationString(int seconds, String secondUnit, String minuteUnit) {
		// Under a minute only seconds show, as 45 gives 45 plus the second unit; 125 gives 2, the
		// minute unit, then 05; a whole minute count such as 120 leaves out the seconds.
		if (seconds < 60) {
			return seconds+secondUnit;
		} else {
			String stringSeconds = "";
			int second = seconds%60;
			if (second > 0) {
				stringSeconds = String.format(Locale.getDefault(), "%02d", second);
			}
			return (seconds/60)+minuteUnit+stringSeconds;
		}
	}
	
	public static String embbedHTMLString(String htmlString, int fontSize, int unsignedPadding) {
		String head =
			"<html><head><meta name='viewport' content='width=device-width; initial-scale=1.0; maximum-scale=5.0;'>"
			+ "<style type='text/css'> body { margin: " + unsignedPadding + "px; font-size: " + fontSize + "px; }</style></head><body>";
		
		// A null fragment still yields a complete, empty page.
		String htmlToShow = (htmlString == null ? "" : htmlString);
		
		String foot = "</body></html>";
		
		return head + htmlToShow + foot;
	}
	
	public static String embbedHTMLString(String htmlString, Context context, int fontSizeResId, int unsignedPaddingResId) {
		// Pixel sizes are divided by display density to get CSS pixels, then truncated: 24 px at
		// density 2.0 gives 12.
		int unsignedPadding = (int) (context.getResources().getDimensionPixelSize(unsignedPaddingResId)/context.getResources().getDisplayMetrics().density);
		int fontSize = (int) (context.getResources().getDimensionPixelSize(fontSizeResId)/context.getResources().getDisplayMetrics().density);
		return embbedHTMLString(htmlString, fontSize, unsignedPadding);
	}
}
