/*
 * Banner cell for a subject. bind stores the subject and loads its poster, and a tap anywhere on
 * the cell opens the subject's detail screen with its id and title.
 */
package com.alnolia.anime.featured.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnolia.anime.R;
import com.alnolia.anime.data.Subject;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.subject.SubjectDetailActivity;

public class SubjectItemView extends FrameLayout {

	private Subject subject;
	private ImageView poster;

	public SubjectItemView(Context context) {
		this(context, null, 0);
	}

	public SubjectItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public void bind(Subject subject, ImageLoader imageLoader) {
		this.subject = subject;
		bindPoster(imageLoader);
	}

	/**
	 * With a null subject the image is left untouched, so a recycled cell keeps its previous
	 * poster until a non-null subject is bound.
	 */
	private void bindPoster(ImageLoader imageLoader) {
		if (subject != null)
			imageLoader.displayImage(subject.poster, poster);
	}

	public Subject getSubject() {
		return subject;
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.subject_item, this);
		poster = (ImageView) findViewById(R.id.poster);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A cell with no subject bound opens nothing.
				if (subject != null)
					SubjectDetailActivity.start(getContext(), subject.id, subject.title);
			}
		});
	}
}
