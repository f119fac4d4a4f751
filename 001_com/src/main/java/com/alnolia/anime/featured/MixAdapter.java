/*
 * Interleaves five-poster rows with subject banners: a poster row, a subject, a poster row, and so
 * on until the subjects run out; after that only poster rows follow. getCount derives the row
 * count from the movie and subject counts, and getView maps each position back to one subject or
 * one block of five movies. Each block is handed over as a fresh list, because FivePosterView
 * reorders the list it receives.
 */
package com.alnolia.anime.featured;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alnolia.logging.Logger;
import com.alnolia.anime.data.Featured;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.Subject;
import com.alnolia.anime.featured.widget.FivePosterView;
import com.alnolia.anime.featured.widget.SubjectItemView;
import com.alnolia.anime.image.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MixAdapter extends BaseAdapter {

	private static final Logger logger = Logger.getLogger(MixAdapter.class);
	private final Featured featured;
	private final List<Movie> movies;
	private final List<Subject> subjects;
	private final ImageLoader imageLoader;

	public MixAdapter(Featured featured, ImageLoader imageLoader) {
		this.featured = featured;
		this.imageLoader = imageLoader;
		movies = new ArrayList<Movie>(Arrays.asList(this.featured.items));
		if (this.featured.subjects != null)
			subjects = new ArrayList<Subject>(Arrays
					.asList(this.featured.subjects));
		else
			subjects = new ArrayList<Subject>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		final int i = position % 2;
		final int j = position / 2;
		// An odd position is a subject while one remains for it: position 1 shows subject 0,
		// position 3 shows subject 1.
		if (i == 1 && j + 1 <= subjects.size()) {
			if (!(convertView instanceof SubjectItemView)) {
				view = new SubjectItemView(parent.getContext());
			} else {
				view = convertView;
			}
			((SubjectItemView) view).bind(subjects.get(position / 2),
					imageLoader);
		} else {
			if (!(convertView instanceof FivePosterView)) {
				view = new FivePosterView(parent.getContext());
			} else {
				// A reused view may still be swapped from an earlier row, so its order is reset
				// before this row decides again.
				view = convertView;
				((FivePosterView) view).setSwapped(false);
			}
			int start = 0;
			// While subjects still alternate, the block index is position/2; after that,
			// subjects.size() is subtracted instead. With 12 movies and 1 subject, position 2
			// gives start 5 (a swapped row, since 5 is odd), and position 3 gives (3-1)*5 = 10
			// with end min(15, 12) = 12.
			if (position <= subjects.size() * 2) {
				start = (position / 2) * 5;
			} else {
				start = (position - subjects.size()) * 5;
			}
			int end = Math.min(start + 5, movies.size());
			/**
			 * 奇数行要交换第一根缩略图
			 */
			if (start % 2 == 1) {
				((FivePosterView) view).swapFirstRow();
			}
			List<Movie> subList = start < end ? movies.subList(start, end)
					: null;
			if (subList != null)
				((FivePosterView) view).setMovies(new ArrayList<Movie>(subList),
						imageLoader);
			else
				((FivePosterView) view).setMovies(null, imageLoader);
		}
		return view;
	}

	@Override
	public int getCount() {
		int posters;
		if (movies.size() % 5 == 0) {
			posters = movies.size() / 5;
		} else {
			posters = movies.size() / 5 + 1;
		}
		// Poster rows are the movie count divided by 5, rounded up, and subjects only fill the
		// gaps between them. 12 movies and 3 subjects give 3 poster rows plus min(2, 3) = 2
		// subjects, for 5 rows.
		return posters + Math.min(Math.max(posters - 1, 0), subjects.size());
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
		return 2;
	}
}
