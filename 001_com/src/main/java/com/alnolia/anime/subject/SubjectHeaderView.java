/*
 * Header for the subject list that inflates its own layout into itself and, once given a subject,
 * shows the poster and, when present, the intro text.
 */
package com.alnolia.anime.subject;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.data.SubjectDetail;
import com.alnolia.anime.image.ImageLoader;

/**
 * Header view for ListView in SubjectDetailFragment
 */
public class SubjectHeaderView extends FrameLayout {

	private SubjectDetail detail;
	private ImageView poster;
	private TextView intro;

	public SubjectHeaderView(Context context) {
		this(context, null);
	}

	public SubjectHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SubjectHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public void setDetail(SubjectDetail detail, ImageLoader imageLoader) {
		assert detail != null;
		this.detail = detail;

		// With a null detail nothing is bound and the views keep their previous content.
		if (detail != null) {
			bindDetail(imageLoader);
		}
	}

	private void bindDetail(ImageLoader imageLoader) {
		imageLoader.displayImage(detail.poster, poster);
		// An empty or null intro leaves the text view untouched, background included, so the
		// highlight colour appears only behind real text.
		if (!TextUtils.isEmpty(detail.intro)) {
			intro.setBackgroundColor(getResources().getColor(
					R.color.subject_head_intro_backgroud));
			intro.setText(detail.intro);
		}
	}

	private void initViews() {
		// The layout is attached to this FrameLayout, which is why findViewById on this view finds
		// the poster and intro.
		LayoutInflater
				.from(getContext())
				.inflate(R.layout.subject_detail_header_view, this, true);
		poster = (ImageView) findViewById(R.id.poster);
		intro = (TextView) findViewById(R.id.intro);
	}
}
