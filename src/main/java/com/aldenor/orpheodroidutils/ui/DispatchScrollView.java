package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView laid over another view (the tour's gallery pager, behind its transparent top):
 * touches that start over that view are also handed to it, so it can be swiped while the
 * scroll view still scrolls vertically.
 */
public class DispatchScrollView extends ScrollView {

	private View viewToDispatchTouchEvent;
	private boolean dispatching = false;

	public DispatchScrollView(Context context) {
		super(context);
	}

	public DispatchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewToDispatchTouchEvent(View view) {
		this.viewToDispatchTouchEvent = view;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (viewToDispatchTouchEvent != null) {
			int[] own = new int[2];
			int[] target = new int[2];
			getLocationOnScreen(own);
			viewToDispatchTouchEvent.getLocationOnScreen(target);
			// Screen positions turn this view's coordinates into the target's.
			float x = ev.getX() + own[0] - target[0];
			float y = ev.getY() + own[1] - target[1];
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				Rect bounds = new Rect(0, 0, viewToDispatchTouchEvent.getWidth(), viewToDispatchTouchEvent.getHeight());
				// Decided on down only and kept for the gesture, so moves and up follow even
				// outside the target.
				dispatching = viewToDispatchTouchEvent.isShown() && bounds.contains((int) x, (int) y);
			}
			if (dispatching) {
				// A copy, because offsetLocation would shift the event the scroll view still
				// reads; recycled after use.
				MotionEvent copy = MotionEvent.obtain(ev);
				copy.offsetLocation(own[0] - target[0], own[1] - target[1]);
				viewToDispatchTouchEvent.dispatchTouchEvent(copy);
				copy.recycle();
			}
		}
		// The scroll view always gets the event too; the target's answer is ignored.
		return super.dispatchTouchEvent(ev);
	}
}
