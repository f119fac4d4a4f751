/*
 * Holds the episode area of the detail screen: a ViewPager with a tab indicator, backed by
 * EpisodePagerAdapter. The parent must call setEpisodeListener before this fragment's
 * onActivityCreated, because the adapter receives the listener only when it is built.
 * setCurrentEpisode, onSourceChanged and onMovieLoaded forward to the adapter, so they need
 * onActivityCreated to have run.
 */
package com.alnolia.anime.detail;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.database.PlayRecord;
import com.alnolia.anime.database.PlayRecordDao;
import com.alnolia.anime.detail.widget.EpisodePageView;
import com.viewpagerindicator.TabPageIndicator;

public class EpisodeContainerFragment extends BaseFragment2{
	private static final Logger LOG = Logger.getLogger(EpisodeContainerFragment.class);

	private ViewPager viewPager;
	private TabPageIndicator tabIndicator;
	private EpisodePagerAdapter pagerAdapter;
	private EpisodePageView.OnEpisodeClickListener episodeListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_epcontainer, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initPager(savedInstanceState);
	}
	
	private void initPager(Bundle savedInstanceState) {
		pagerAdapter = new EpisodePagerAdapter(getActivity(), episodeListener);
		viewPager = (ViewPager) findView(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
        tabIndicator = (TabPageIndicator) findView(R.id.indicator);
        tabIndicator.setEnableSmoothScrollContent(false);
        tabIndicator.setViewPager(viewPager);
	}
	
	/**
	 * Requires onActivityCreated to have run, since pagerAdapter is created there.
	 */
	public void setCurrentEpisode(int episodeNumber){
		pagerAdapter.setCurrentEpisode(episodeNumber);
	}

	/**************************************************
	 * load movie
	 **************************************************/
	public void onMovieLoaded(Movie movie) {
		LOG.debug("on post load");
		// The starting episode is the stored episode of an existing play record, else the index of
		// source 0's first episode, else 1. Source 0 is used here even when another source is
		// current.
		int currentEpisode = 1;
		PlayRecordDao playRecordDao = new PlayRecordDao(getActivity());
		PlayRecord playRecord = playRecordDao.findOrCreateByMovieId(movie.id);
		if (!playRecord.isNewRecord()) {
			currentEpisode = playRecord.episode;
		} else if(movie.sources != null && movie.sources.length > 0
				&& movie.sources[0].episodes != null && movie.sources[0].episodes.length > 0){
			currentEpisode = movie.sources[0].episodes[0].index;
		}
		pagerAdapter.setMovie(movie,currentEpisode);
	}
	
	public void setEpisodeListener(EpisodePageView.OnEpisodeClickListener episodeListener) {
		this.episodeListener = episodeListener;
	}

	/**
	 * The adapter ignores this call when the index equals the source it already shows.
	 */
	public void onSourceChanged(int currentSourceIndex, int currentEpisodeNumber) {
		pagerAdapter.onSourceChanged(currentSourceIndex, currentEpisodeNumber);
	}

}
