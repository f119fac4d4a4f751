/*
 * Grid view that measures to its full content height instead of being limited to the height its
 * parent offers.
 */
package com.alnolia.anime.featured.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class StableGridView extends GridView {
	
	public StableGridView(Context context) {
		this(context, null);
	}

	public StableGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a very large size lets the grid measure all its rows; the shift
		// keeps the size within the bits MeasureSpec reserves for it.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = getMeasuredHeight();
	}
}
