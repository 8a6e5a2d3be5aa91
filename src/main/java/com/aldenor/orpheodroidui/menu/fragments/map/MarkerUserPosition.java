/*
 * Draws the user's position as a filled dot with a fixed 20-pixel radius at the view's centre.
 * Under it goes an optional translucent circle whose radius is the accuracy in meters, converted
 * through the inherited ratioMapPixelMeter and map scale. The view stretches to fill its parent,
 * so its centre is the parent's centre.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.aldenor.orpheodroidutils.Color;
import com.qozix.tileview.markers.MarkerLayout;

public class MarkerUserPosition extends Marker {

	private final int WIDTH_USER_CIRCLE = 20; // radius
	private double accuracy = 0;

	private int color;

	public MarkerUserPosition(Context context, int color) {
		super(context);
		this.color = color;
	}

	@Override
	public void updateSize(float newScale) {
		super.updateSize(newScale);
		MarkerLayout.LayoutParams margin = (MarkerLayout.LayoutParams) getLayoutParams();
		if (margin != null) {
			margin.width = MarkerLayout.LayoutParams.FILL_PARENT;
			margin.height = MarkerLayout.LayoutParams.FILL_PARENT;
			setLayoutParams(margin);
		}
	}
	
	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		canvas.translate(getWidth() / 2F, getHeight() / 2F);

		// Draw accuracy circle
		if (accuracy > 0) {
			// E.g. ratioMapPixelMeter 2, accuracy 10 and scale 0.5 give a radius of 10 pixels; it
			// is drawn before the dot so the dot stays on top.
			double factor = ratioMapPixelMeter * accuracy;
			double dscale = (double) scale;
			factor *= dscale;
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true); 
			paint.setColor(Color.alterAlpha(color, 0.3f));
			canvas.drawCircle(0, 0, (float) factor, paint);
		}
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true); 
		paint.setColor(color);
		canvas.drawCircle(0, 0, WIDTH_USER_CIRCLE, paint);

	}

}
