/*
 * Supplies the two pages of the episode pager: an episode grid for the current source at position
 * 0 and a cast-and-intro page at position 1. Both views are inflated once in the constructor and
 * reused. Each change to the movie, source or episode calls notifyDataSetChanged, and
 * getItemPosition makes the ViewPager rebuild both pages, so instantiateItem binds them again.
 * episodeIndex holds the selected episode's position in the current source's array.
 */
package com.alnolia.anime.detail;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.data.Episode;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.detail.widget.EpisodePageView;
import com.alnolia.anime.support.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class EpisodePagerAdapter extends PagerAdapter{

	private final static Logger LOG = Logger.getLogger(EpisodePagerAdapter.class);
	private FragmentActivity activity;
	private Movie movie;
	private int sourceIndex;
	/**
	 * An array position, not an episode number; -1 means nothing is highlighted.
	 */
	private int episodeIndex;
	private List<View> pages;
	private EpisodePageView.OnEpisodeClickListener episodeListener;


	public EpisodePagerAdapter(FragmentActivity activity, EpisodePageView.OnEpisodeClickListener episodeListener) {
		this.activity = activity;
		this.episodeListener = episodeListener;
		initPages();
	}

	public void setMovie(Movie movie, int episodeNumber) {
		this.movie = movie;
		// The source index is read from DetailFragment's static field rather than passed in, so
		// that field must be set before this call.
		this.sourceIndex = DetailFragment.currentSourceIndex;
		updateEpisodeIndex(episodeNumber);
		this.notifyDataSetChanged();
	}

	public void setCurrentEpisode(int episodeNumber) {
		updateEpisodeIndex(episodeNumber);
		this.notifyDataSetChanged();
	}

	/**
	 * Maps an episode number to its array position. Fast path: with indexes [1,2,3] and number 2,
	 * episodes[1].index is 2, so the result is 1. Otherwise a linear scan: with indexes [3,4,5]
	 * and number 4, 4 exceeds the size 3, and the scan finds it at position 1. A number not
	 * present, or a missing movie, source or episode array, gives -1.
	 */
	private void updateEpisodeIndex(int episodeNumber) {
		if (movie == null || movie.sources == null || sourceIndex >= movie.sources.length) {
			episodeIndex = -1;return;
		}
		Episode[] episodes = movie.sources[sourceIndex].episodes;
		if ((episodes == null)) {
			episodeIndex = -1;
			return;
		}

		int size = episodes.length;
		// direct lookup when the episode number matches its position
		if (episodeNumber > 0 && episodeNumber <= size && episodeNumber == episodes[episodeNumber-1].index){
			episodeIndex = episodeNumber - 1;
		}else{
			for (int i = 0; i < size; i++) {
				if (episodeNumber == episodes[i].index) {
					episodeIndex = i;
					return;
				}
			}
			episodeIndex = -1;
		}
	}

	public void onSourceChanged(int sourceIndex, int episodeNumber) {
		LOG.verbose("on source change. sourceIndex={}, episode={}", sourceIndex,
				episodeNumber);
		// An unchanged source index skips the whole update, including the new episode number.
		if (sourceIndex != this.sourceIndex) {
			this.sourceIndex = sourceIndex;
			updateEpisodeIndex(episodeNumber);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes each notifyDataSetChanged remove and re-add both pages, which is how
		// new data reaches the reused views.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LOG.debug("instantiateItem");
		// The pages are the same view objects each time; the holder kept in the tag saves repeated
		// findViewById. destroyItem only removes the view from the container, so it can be added
		// again.
		View view = pages.get(position);
		if (position == 0) {
			EpisodeViewHolder holder;
			Object tag = view.getTag();
			if (tag != null) {
				holder = (EpisodeViewHolder) tag;
			} else {
				holder = new EpisodeViewHolder();
				holder.episodePageView = (EpisodePageView) view.findViewById(R.id.episode_page);
				view.setTag(holder);
			}
			bindEpisodes(holder);
		} else {
			InfoViewHolder holder = null;
			Object tag = view.getTag();
			if (tag != null) {
				holder = (InfoViewHolder) tag;
			} else {
				holder = new InfoViewHolder();
				holder.authorView = (TextView) view.findViewById(R.id.author);
				holder.actorView = (TextView) view.findViewById(R.id.actor);
				holder.directorView = (TextView) view.findViewById(R.id.director);
				holder.introView = (TextView) view.findViewById(R.id.intro);
				view.setTag(holder);
			}
			bindInfo(holder);
		}
		container.addView(view);
		return view;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		LOG.debug("get page title. position={}", position);
		return (position == 0) ? activity.getString(R.string.tab_episode_select)
				: activity.getString(R.string.tab_episode_details_info);

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		LOG.debug("destroyItem");
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	private void initPages() {
		pages = new ArrayList<View>(2);
		LayoutInflater inflater = LayoutInflater.from(activity);
		pages.add(inflater.inflate(R.layout.view_stub_episode, null));
		pages.add(inflater.inflate(R.layout.view_stub_intro, null));
	}

	private void bindEpisodes(EpisodeViewHolder holder) {
		if (movie == null || movie.sources == null || sourceIndex >= movie.sources.length){
			return;
		}
		// A source with null episodes shows an empty grid.
		Episode[] episodes = movie.sources[sourceIndex].episodes;
		// The selection is set before the page data, and the grid always covers the whole array,
		// from 0 to its length.
		holder.episodePageView.setSelectedItem(episodeIndex);
		holder.episodePageView.setEpisodeClickListener(episodeListener);
		holder.episodePageView.setEpisodePage(episodes, 0, episodes == null ? 0 : episodes.length);
	}

	private void bindInfo(InfoViewHolder holder) {
		// With no movie yet, the info views keep the text they were inflated with.
		if (movie != null) {
			holder.authorView.setText(String.format(activity.getString(R.string.author),
					AppUtils.orUnknown(AppUtils.join("/", movie.authors))));
			holder.directorView.setText(String.format(activity.getString(R.string.director),
					AppUtils.orUnknown(AppUtils.join("/", movie.directors))));
			holder.actorView.setText(String.format(activity.getString(R.string.actor),
					AppUtils.orUnknown(AppUtils.join("/", movie.actors))));
			
			if (TextUtils.isEmpty(movie.intro)) {
				holder.introView.setText("暂无介绍");
			} else {
				holder.introView.setText(movie.intro);
			}
		}
	}

	private class InfoViewHolder {
		TextView authorView;
		TextView directorView;
		TextView actorView;
		TextView introView;
	}

	private class EpisodeViewHolder {
		EpisodePageView episodePageView;
	}
}
