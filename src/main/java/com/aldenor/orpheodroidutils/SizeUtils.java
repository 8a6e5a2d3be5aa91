package com.aldenor.orpheodroidutils;

import android.graphics.Point;

public class SizeUtils {

	/**
	 * The largest size with the child's aspect ratio that fits in the container (scaled up or
	 * down); for example 200x160 in 100x100 gives 100x80.
	 */
	public static Point fitSizeInContainer(Point child, Point container) {
		// Zero or negative sides would divide by zero; they give 0x0, as an empty container does.
		if (child.x <= 0 || child.y <= 0)
			return new Point(0, 0);
		float scale = Math.min((float) container.x / child.x, (float) container.y / child.y);
		return new Point(Math.round(child.x * scale), Math.round(child.y * scale));
	}
}
