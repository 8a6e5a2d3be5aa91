/*
 * Swaps a marker view's background among four state bitmaps and sizes its layout to the current
 * bitmap, optionally multiplied by the map scale. Each setState call records the chosen bitmap's
 * pixel size and reapplies updateSize, so the size follows the image. A null bitmap leaves the
 * previous background and size in place. The already-visited look is a faded copy of the normal
 * bitmap.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

public class MarkerState extends Marker {

	// Bitmap
	private Bitmap normal, focus, near, focusNear;

	// Size
	private boolean sizeAuto;
	/**
	 * Pixel size of the last bitmap passed to setBackgroundImage; stays 0 until a state with a
	 * bitmap is set.
	 */
	private int width, height;

	private static final float selectedColorFactor = 0.7f; // [0,1]
	private static final float selectedAlphaFactor = 0.7f; // [0,1]

	public MarkerState(Context context) {
		super(context);
	}

	/** SETTER / GETTER */

	// Image
	public void setImageNormal(Bitmap normal) {
		this.normal = normal;
	}

	public Bitmap getImageNormal() {
		return this.normal;
	}

	public void setImageFocus(Bitmap focus) {
		this.focus = focus;
	}

	public Bitmap getImageFocus() {
		return this.focus;
	}

	public void setImageNear(Bitmap near) {
		this.near = near;
	}

	public Bitmap getImageNear() {
		return this.near;
	}

	public void setImageFocusNear(Bitmap focusNear) {
		this.focusNear = focusNear;
	}

	public Bitmap getImageFocusNear() {
		return this.focusNear;
	}

	// Size
	public void setSizeAuto(boolean sizeAuto) {
		this.sizeAuto = sizeAuto;
	}

	/**
	 * With sizeAuto, a 40 by 30 bitmap at scale 1.5 becomes 60 by 45, and the int cast truncates
	 * 40 at 0.33 to 13; without it the bitmap's own pixel size is kept. Nothing happens while the
	 * view has no layout params.
	 */
	@Override
	public void updateSize(float newScale) {
		super.updateSize(newScale);
		ViewGroup.LayoutParams margin = getLayoutParams();
		if (margin != null) {
			float localScale = 1;
			if (sizeAuto)
				localScale = newScale;
			margin.width = (int) (width * localScale);
			margin.height = (int) (height * localScale);
			setLayoutParams(margin);
			requestLayout();
		}
	}
	/** UTILS */

	public void setStateNormal() {
		setBackgroundImage(normal);
	}

	public void setStateFocus() {
		setBackgroundImage(focus);
	}

	public void setStateNear() {
		setBackgroundImage(near);
	}

	public void setStateFocusNear() {
		setBackgroundImage(focusNear);
	}

	/**
	 * Does not change the recorded size, so the marker keeps the width and height of the last
	 * state set.
	 */
	public void setStateAlreadyVisited() {
		Bitmap alreadyVisitedBitmap = getAlreadyVisitedBitmap();
		if (alreadyVisitedBitmap == null)
			return;
		setBackground(new BitmapDrawable(getResources(), alreadyVisitedBitmap));
	}

	/**
	 * Builds a new bitmap on each call, the same size as normal; e.g. a pixel (200, 100, 50, 255)
	 * is drawn as about (140, 70, 35, 178).
	 */
	public Bitmap getAlreadyVisitedBitmap() {
		if (normal == null)
			return null;

		Bitmap altImage = Bitmap.createBitmap(normal.getWidth(), normal.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(altImage);
		Paint p = new Paint();

		// scale color and alpha channels to fade the image
		ColorMatrix cm = new ColorMatrix();
		cm.setScale(selectedColorFactor, selectedColorFactor, selectedColorFactor, selectedAlphaFactor);

		ColorMatrixColorFilter greyscaleFilter = new ColorMatrixColorFilter(cm);
		p.setColorFilter(greyscaleFilter);

		c.drawBitmap(normal, 0, 0, p); // ne supprime pas la transparence
		return altImage;
	}
	/** UTILS - PRIVATE */

	private void setBackgroundImage(Bitmap bitmap) {
		if (bitmap == null)
			return;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		setBackground(new BitmapDrawable(getResources(), bitmap));
		updateSize(scale);
	}
}
