/*
 * Seven-poster block that fixes the widths of four cells after the normal measure pass. item1 and
 * item7 take one column each, and item2 and item6 take two columns plus one margin. The column
 * width comes from the screen width once, when the cells are created.
 */
package com.alnolia.anime.featured.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alnolia.anime.R;
import com.alnolia.anime.support.ToastUtils;

public class SevenPosterView extends PosterGroupView {
	private int itemWidth;
	private int margin;

	public SevenPosterView(Context context) {
		this(context, null);
	}

	public SevenPosterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SevenPosterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initPosts() {
		super.initPosts();
		// Set inside the superclass constructor through initPosts; itemWidth and margin have no
		// initializers, so these values survive the rest of construction.
		itemWidth = getItemWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final View item1 = findViewById(R.id.item1);
		final View item2 = findViewById(R.id.item2);
		final View item6 = findViewById(R.id.item6);
		final View item7 = findViewById(R.id.item7);
		// The height from the first pass is reused, so only the widths change. A two-column cell
		// spans both columns and the gap between them.
		int height1 = item1.getMeasuredHeight();
		item1.measure(MeasureSpec.makeMeasureSpec(itemWidth,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height1,
				MeasureSpec.EXACTLY));
		item2.measure(
				MeasureSpec.makeMeasureSpec(itemWidth * 2 + margin,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						height1, MeasureSpec.EXACTLY));
		item6.measure(
				MeasureSpec.makeMeasureSpec(itemWidth * 2 + margin,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						height1, MeasureSpec.EXACTLY));
		item7.measure(MeasureSpec.makeMeasureSpec(itemWidth,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height1,
				MeasureSpec.EXACTLY));
	}

	private int getItemWidth() {
		int width = ToastUtils.getScreenWidth(getContext());
		this.margin = getContext().getResources().getDimensionPixelSize(
				R.dimen.template_poster_margin);
		// Three columns and four margins: two outer edges and two gaps. A 1080-pixel screen with a
		// 12-pixel margin gives (1080 - 48) / 3 = 344.
		return (width - margin * 4) / 3;
	}

	@Override
	int getPosterCount() {
		return 7;
	}

	@Override
	int getLayoutResId() {
		return R.layout.poster_mix_b2;
	}
}
