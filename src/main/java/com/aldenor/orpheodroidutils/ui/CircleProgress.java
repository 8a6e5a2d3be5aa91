/*
 * Draws a percentage ring with a centred label. setProgress and setText only store state and call
 * invalidate. onDraw then works out the stroke, radius and text size from the padded content box
 * on every pass, so the ring scales with the view's size.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress percentage, and a label in its
 * centre.
 */
public class CircleProgress extends View {

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress = 0;
	private String text = "";

	public CircleProgress(Context context) {
		this(context, null);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.DKGRAY);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** percent is clamped to 0..100; color paints the filled part. */
	public void setProgress(int percent, int color) {
		progress = Math.max(0, Math.min(100, percent));
		progressPaint.setColor(color);
		invalidate();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring fits the smaller side of the content box. With no room left after padding,
		// nothing is drawn.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0)
			return;
		float stroke = size / 10f;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// The stroke is centred on the path, so half of it is taken off each side to keep it
		// inside the box. Example: size 200 gives stroke 20, radius 90, and an outer edge 100 from
		// the centre.
		float radius = (size - stroke) / 2f;
		trackPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeWidth(stroke);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawOval(oval, trackPaint);
		// -90 degrees is twelve o'clock and positive sweeps turn clockwise. Example: progress 25
		// gives a 90-degree arc ending at three o'clock.
		canvas.drawArc(oval, -90, 360f * progress / 100f, false, progressPaint);
		textPaint.setTextSize(size / 4f);
		// ascent is negative, so subtracting half of (descent + ascent) lowers the baseline until
		// the glyphs sit centred on cy.
		canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
	}
}
