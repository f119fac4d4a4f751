/*
 * Five-poster block from the poster_mix layout whose first row can be mirrored by swapping the
 * item1 cell with the right cell. setSwapped rebuilds that row in the chosen order and gives the
 * margin to whichever cell ends up second. setMovies then moves the first movie to match, so
 * setSwapped or swapFirstRow has to run before setMovies.
 */
package com.alnolia.anime.featured.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnolia.anime.R;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.image.ImageLoader;

import java.util.List;

public class FivePosterView extends PosterGroupView {

	/**
	 * Read by setMovies to decide whether the first movie moves to index 1.
	 */
	private boolean swapped;

	public FivePosterView(Context context) {
		this(context, null);
	}

	public FivePosterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FivePosterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	int getLayoutResId() {
		return R.layout.poster_mix;
	}

	@Override
	int getPosterCount() {
		return 5;
	}

	public void swapFirstRow() {
		setSwapped(true);
	}

	public void setSwapped(boolean swap) {
		ViewGroup content = (ViewGroup) findViewById(R.id.first_row);
		final View item1 = content.findViewById(R.id.item1);
		final View right = content.findViewById(R.id.right);
		swapped = swap;
		if (!swapped) {
			reorderRow(item1, right);
		} else {
			reorderRow(right, item1);
		}
	}

	private void reorderRow(final View first, final View second) {
		ViewGroup content = (ViewGroup) findViewById(R.id.first_row);
		// Both cells are removed and added back, so their order in the row follows the argument
		// order.
		content.removeAllViews();
		applyMargins(first, second);
		content.addView(first);
		content.addView(second);
	}

	private void applyMargins(View first, View second) {
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) first
				.getLayoutParams();
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) second
				.getLayoutParams();
		// The first cell gets no horizontal margin and the second gets the poster margin on its
		// left, so the gap stays between the two cells in either order.
		params1.setMargins(0, params1.topMargin, 0, params1.bottomMargin);
		params2.setMargins(getContext().getResources().getDimensionPixelSize(
				R.dimen.template_poster_margin), params2.topMargin, 0,
				params2.bottomMargin);
	}

	@Override
	public void setMovies(List<Movie> movies, ImageLoader imageLoader) {
		// When swapped, the first movie moves to index 1 to match the moved cell; the list is
		// changed in place, so callers pass a copy. A list of one or none stays as it is.
		if (swapped && movies != null && movies.size() > 1) {
			movies.add(1, movies.remove(0));
		}
		super.setMovies(movies, imageLoader);
	}
}
