/*
 * Adapter for a movie list that grows by appending batches and binds each row through a ViewHolder
 * stored in the row's tag. A row is inflated only when no convertView is passed in. On every call
 * the holder rebinds title, promote text, score and poster for the current position.
 */
package com.alnolia.anime.subject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.support.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 电影列表项的 Adapter
 */
public class MovieAdapter extends BaseAdapter {

	private List<Movie> movies = new ArrayList<Movie>();
	private ImageLoader imageLoader;

	public MovieAdapter(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	/**
	 * Appends rather than replaces, so adding the same list twice shows each movie twice; the
	 * notify makes the list redraw.
	 */
	public void addMovies(ArrayList<Movie> movie) {
		movies.addAll(movie);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return movies.size();
	}

	@Override
	public Object getItem(int position) {
		return getMovie(position);
	}

	public Movie getMovie(int position) {
		// Out-of-range positions return null instead of throwing, and the subject page's click
		// handler checks for that null.
		if (position >= 0 && position < movies.size()) {
			return movies.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.subject_detail_item, null);
			vh = new ViewHolder();
			vh.poster = (ImageView) convertView.findViewById(R.id.poster);
			vh.title = (TextView) convertView.findViewById(R.id.movie_title);
			vh.promote = (TextView) convertView.findViewById(R.id.promote);
			vh.score = (TextView) convertView.findViewById(R.id.score);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		vh.bind(getMovie(position), imageLoader);
		return convertView;
	}

	static class ViewHolder {
		ImageView poster;
		TextView title;
		TextView promote;
		TextView score;

		void bind(Movie movie, ImageLoader imageLoader) {
			title.setText(movie.title);
			promote.setText(movie.promote);
			// Ratings of zero or below show no score; a positive rating is formatted by
			// AppUtils.buildSizedText using a pixel size read from a dimension resource.
			if (movie.ratings <= 0) {
				score.setText("");
			} else {
				Context context = score.getContext();
				int integerSize = context.getResources().getDimensionPixelSize(
						R.dimen.subject_score_integer_size);
				score.setText(AppUtils.buildSizedText(movie.ratings,
						integerSize));
			}
			// The poster is requested on every bind, so a recycled row asks for the new movie's
			// image.
			imageLoader.displayImage(movie.poster, poster);
		}
	}
}
