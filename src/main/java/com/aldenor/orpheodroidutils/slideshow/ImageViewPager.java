package com.aldenor.orpheodroidutils.slideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off (pages still change through setCurrentItem).
 */
public class ImageViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting nothing leaves taps and pinches to the page while swiping is off.
		if (!pagingEnabled)
			return false;
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// ViewPager can lose track of a pointer while a page is pinch-zoomed
			return false;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled the pager consumes nothing, so the touch goes back up the hierarchy.
		return pagingEnabled && super.onTouchEvent(ev);
	}
}
