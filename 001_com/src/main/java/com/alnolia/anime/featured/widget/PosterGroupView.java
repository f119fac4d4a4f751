/*
 * Base for fixed-size poster blocks. A subclass names the layout and the cell count; the
 * constructor inflates the layout and collects PostView cells with the ids item1 to itemN.
 * setMovies then binds a list onto those cells in order.
 */
package com.alnolia.anime.featured.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alnolia.anime.data.Movie;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class PosterGroupView extends FrameLayout {
	protected ArrayList<PostView> posts;
	List<Movie> movies;

	public PosterGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPosts();
	}

	abstract int getLayoutResId();

	/**
	 * Runs inside this constructor, so a subclass override runs before that subclass's field
	 * initializers; any field it assigns must have no initializer of its own.
	 */
	protected void initPosts() {
		LayoutInflater.from(getContext()).inflate(getLayoutResId(), this, true);
		int count = getPosterCount();
		posts = new ArrayList<PostView>(count);
		for (int i = 0; i < count; i++) {
			// item views are looked up by resource name: item1, item2, ...
			final PostView post = (PostView) findViewById(ToastUtils
					.getResourceId(AppUtils.getPackageName(getContext())
							+ ".R.id.item" + (i + 1)));
			posts.add(post);
		}
	}

	abstract int getPosterCount();

	public void setMovies(List<Movie> movies, ImageLoader imageLoader) {
		this.movies = movies;
		bindPosts(imageLoader);
	}

	protected void bindPosts(ImageLoader imageLoader) {
		int size = 0;
		if (movies != null) {
			size = movies.size();
		}
		final int count = posts.size();
		// Cells past the end of the list are bound with null so they clear, and movies beyond the
		// cell count are ignored. Six cells with four movies bind indexes 0–3 and clear cells 4–5.
		if (size < count) {
			int i = 0;
			for (; i < size; i++) {
				posts.get(i).bind(movies.get(i), imageLoader);
			}
			for (; i < count; i++) {
				posts.get(i).bind(null, imageLoader);
			}
		} else {
			for (int i = 0; i < count; i++) {
				posts.get(i).bind(movies.get(i), imageLoader);
			}
		}
	}
}
