/*
 * Stacks every child over the container's full area, measuring each with the container's own
 * specs, so the pages overlap and the front one shows.
 */
package com.dranevex.boardat.phone;

import android.content.Context;
import android.view.ViewGroup;

public class PageContainer extends ViewGroup {
	public PageContainer(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			// Child coordinates are relative to this view, so each child spans from 0,0 to this
			// view's width and height.
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0, count = getChildCount(); i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
