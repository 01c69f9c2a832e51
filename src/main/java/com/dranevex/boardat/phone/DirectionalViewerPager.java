/*
 * A ViewPager that moves its pages vertically. The page transformer turns the horizontal slide
 * into a vertical one, and every touch event has its x and y swapped before the pager sees it, so
 * vertical swipes drive the paging. Overscroll effects are turned off.
 */
package com.dranevex.boardat.phone;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DirectionalViewerPager extends ViewPager {
	private boolean swapTouchAxes = true;

	public DirectionalViewerPager(Context context) {
		super(context);

		setPageTransformer(true, new DirectionalPageTransformer());
		
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public DirectionalViewerPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		setPageTransformer(true, new DirectionalPageTransformer());
		
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public class DirectionalPageTransformer implements ViewPager.PageTransformer {

		@Override
		public void transformPage(final View view, final float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				view.setAlpha(1);
				// translationX cancels the horizontal offset the pager gives the page, and
				// translationY moves the page by the same fraction of its height. At position 0.5
				// on a 400 by 800 page, that gives -200 and 400.
				view.setTranslationX(pageWidth * -position);
				view.setTranslationY(pageHeight * position);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
				view.setAlpha(1);
				view.setTranslationX(pageWidth * -position);
				view.setTranslationY(pageHeight * position);
				view.setScaleX(1);
				view.setScaleY(1);

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Maps the touch point onto the other axis, scaled to the view's size, and changes the event
	 * in place. Applying it twice restores the point: on a 400 by 800 view, (100, 400) becomes
	 * (200, 200) and then (100, 400) again.
	 */
	private MotionEvent swapXY(final MotionEvent event) {
		final float width = getWidth();
		final float height = getHeight();

		final float oldX = event.getX();
		final float oldY = event.getY();

		final float newX = oldY / height * width;
		final float newY = oldX / width * height;

		event.setLocation(newX, newY);
		return (event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean res = false;
		if (swapTouchAxes) {
			res = super.onInterceptTouchEvent(swapXY(ev));
			// The second swap restores the caller's event, since swapXY changed it in place.
			swapXY(ev);
		}
		else {
			res = super.onInterceptTouchEvent(ev);
		}

		return res;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean res = false;
		if (swapTouchAxes) {
			res = super.onTouchEvent(swapXY(ev));
			swapXY(ev);
		}
		else {
			res = super.onTouchEvent(ev);
		}

		return res;
	}
}
