/*
 * One poster cell. bind shows a movie's poster, title and rating, or blanks them when the movie is
 * null. The bound movie is kept so that a tap on the poster container can open its detail screen.
 */
package com.alnolia.anime.featured.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.anime.R;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.stat.VvEvent.Referer;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.ToastUtils;

public class PostView extends FrameLayout {

	private ImageView poster;
	private TextView title;
	private TextView score;
	private Movie movie;

	public PostView(Context context) {
		this(context, null);
	}

	public PostView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PostView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public void bind(Movie movie, ImageLoader imageLoader) {
		this.movie = movie;
		if (movie != null)
			bindMovie(imageLoader);
		else {
			// Null clears the image and both texts so a recycled cell shows nothing of its
			// previous movie; the score view keeps whatever visibility it had.
			poster.setImageDrawable(null);
			title.setText("");
			score.setText("");
		}
	}

	/**
	 * Runs only with a non-null movie. A null or empty title is set to blank text, so no title is
	 * left over from an earlier bind.
	 */
	private void bindMovie(ImageLoader imageLoader) {
		// bind poster
		imageLoader.displayImage(movie.poster, poster);
		// bind title
		if (!TextUtils.isEmpty(movie.title))
			title.setText(movie.title);
		else
			title.setText("");
		// bind score
		if (movie.ratings > 0f) {
			// Only ratings above zero are shown; otherwise the score view is hidden. The text
			// comes from AppUtils.buildSizedText, given the score_integer_size dimension in
			// pixels.
			score.setText(AppUtils.buildSizedText(movie.ratings, score
					.getContext().getResources()
					.getDimensionPixelSize(R.dimen.score_integer_size)));
			score.setVisibility(View.VISIBLE);
		} else
			score.setVisibility(View.GONE);
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.post_view, this,
				true);
		poster = (ImageView) findViewById(R.id.poster);
		title = (TextView) findViewById(R.id.title);
		score = (TextView) findViewById(R.id.score);
		findViewById(R.id.poster_contanier).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// A cell bound with null, as happens past the end of a poster block's
						// list, shows a toast instead of opening the detail screen.
						if (movie != null)
							DetailActivity.start(getContext(), movie, Referer.FEATURED);
						else
							ToastUtils.show(getContext(), "加载不到数据了呢",
									Toast.LENGTH_SHORT);
					}
				});
	}
}
