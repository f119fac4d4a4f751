/*
 * Lays out featured movies as exactly three rows. The first row is a six-poster block holding list
 * indexes 0–5. The next two are seven-poster blocks holding indexes 6–12 and 13–19. Movies past
 * index 19 are never shown, and cells past the end of the list are cleared.
 */
package com.alnolia.anime.featured;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alnolia.anime.data.Featured;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.featured.widget.SevenPosterView;
import com.alnolia.anime.featured.widget.SixPosterView;
import com.alnolia.anime.image.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GridAdapter extends BaseAdapter {
	private final Featured featured;
	private final List<Movie> movies;
	private final ImageLoader imageLoader;

	public GridAdapter(Featured featured, ImageLoader imageLoader) {
		this.featured = featured;
		this.imageLoader = imageLoader;
		movies = new ArrayList<Movie>(Arrays.asList(this.featured.items));
	}

	@Override
	public int getCount() {
		// 行数
		return 3;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (position == 0) {
			// A recycled view of the other block type is not reused; a new view is built instead.
			if (!(convertView instanceof SixPosterView)) {
				view = new SixPosterView(parent.getContext());
			} else {
				view = convertView;
			}
			List<Movie> subList = movies.subList(0, Math.min(6, movies.size()));
			((SixPosterView) view).setMovies(subList, imageLoader);
		} else {
			if (!(convertView instanceof SevenPosterView)) {
				view = new SevenPosterView(parent.getContext());
			} else {
				view = convertView;
			}
			// Rows after the first begin after the six-poster block. Position 1 gives start 6 and
			// end min(13, size); position 2 gives start 13. With 10 movies, position 2 has start
			// 13 ≥ end 10, so the view gets null and clears all seven cells.
			int start = (position - 1) * 7 + 6;
			int end = Math.min(start + 7, movies.size());
			List<Movie> subList = start < end ? movies.subList(start, end)
					: null;
			((SevenPosterView) view).setMovies(
					subList != null ? new ArrayList<Movie>(subList) : null,
					imageLoader);
		}
		return view;
	}
}
