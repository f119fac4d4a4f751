/*
 * ImageView whose measured height comes from the measured width at a 230/720 ratio, keeping the
 * parent's height mode.
 */
package com.alnolia.anime.subject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 高度按测量宽度的 230/720 比例计算的 ImageView
 */
public class ScaledImage extends ImageView {

	public ScaledImage(Context context) {
		this(context, null);
	}

	public ScaledImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaledImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Multiplies before dividing and truncates: width 720 gives 230, and width 1000 gives
		// 230000/720 = 319.
		int height = width * 230 / 720;
		int heightSpec = View.MeasureSpec.makeMeasureSpec(height,
				View.MeasureSpec.getMode(heightMeasureSpec));
		this.setMeasuredDimension(widthMeasureSpec, heightSpec);
	}
}
