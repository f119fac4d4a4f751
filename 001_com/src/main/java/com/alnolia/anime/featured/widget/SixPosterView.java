/*
 * Six-poster block: it supplies the poster_mix_b1 layout and a count of six cells, and
 * PosterGroupView does the inflating and binding. GridAdapter uses it for its first row.
 */
package com.alnolia.anime.featured.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alnolia.anime.R;

public class SixPosterView extends PosterGroupView {

	public SixPosterView(Context context) {
		this(context, null);
	}

	public SixPosterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SixPosterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	int getLayoutResId() {
		return R.layout.poster_mix_b1;
	}

	@Override
	int getPosterCount() {
		return 6;
	}
}
