package com.aldenor.orpheodroidutils.slideshow;

import android.graphics.Bitmap;

/**
 * One picture of a gallery or slideshow, with its texts and, once loaded, its bitmap.
 */
public class Image {
	/**
	 * Plain holder with public, unchecked fields; any may be null, and bitmap stays null until
	 * loaded.
	 */
	public String id;
	public String uri;
	public String title;
	public String description;
	public String legend;
	public String copyright;
	public Bitmap bitmap;
	/** Media position (ms) from which the picture is shown; -1 when it has none. */
	public int timecode = -1;
}
