/*
 * Shows one movie's details: poster, rating, update status, year and tags. It also shows an
 * action-bar strip with a source picker, favorite and download, and a nested episode pager.
 * onCreate registers a listener on the PlayerManager singleton, and onActivityCreated asks it to
 * load the movie; postLoadListener binds the views, settles the source index and hands the movie
 * to EpisodeContainerFragment. The chosen source is kept in the static currentSourceIndex, and
 * playback state in PlayerManager's MoviePlaylist. After the player opens, needsRefresh makes
 * onResume pull the playlist's episode and source back into the screen.
 */
package com.alnolia.anime.detail;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.data.Episode;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.data.Source;
import com.alnolia.anime.database.Favorite;
import com.alnolia.anime.database.FavoriteDao;
import com.alnolia.anime.database.PlayRecord;
import com.alnolia.anime.database.PlayRecordDao;
import com.alnolia.anime.detail.widget.EpisodePageView;
import com.alnolia.anime.download.DownloadActivity;
import com.alnolia.anime.player.PlayerActivity;
import com.alnolia.anime.player.PlayerManager;
import com.alnolia.anime.player.MoviePlaylist;
import com.alnolia.anime.player.web.WebPlayActivity;
import com.alnolia.anime.popup.MenuItem2;
import com.alnolia.anime.popup.MenuItemList;
import com.alnolia.anime.popup.PopupMenu;
import com.alnolia.anime.stat.ActionEvent;
import com.alnolia.anime.stat.Reporter;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.NetworkStateManager;
import com.alnolia.anime.support.ToastUtils;
import com.alnolia.anime.widget.ErrorView;

public class DetailFragment extends BaseFragment2 implements
		EpisodePageView.OnEpisodeClickListener {

	private static final Logger LOG = Logger
			.getLogger(DetailFragment.class);

	private ImageView posterView;
	private TextView titleView;
	private TextView  scoreView;
	private TextView  updateInfoView;
	private TextView  showTimeView;
	private TextView  categoryView;
	private Button		playButton;
	private RelativeLayout contentContainer;
	private ErrorView errorView;
	
	private EpisodeContainerFragment episodeContainer;

	private View customActionView;
	private TextView sourceView;

	private int movieId;
	private PlayRecordDao playRecordDao;
	private PlayRecord playRecord;
	private int referer;
	private int subjectId;

	// index of the source currently shown; also read by the episode pager
	public static int currentSourceIndex = 0;

	public String sourceName;
	/**
	 * Set by startPlayer and cleared by onResume, so the resync runs once per return from the
	 * player.
	 */
	private boolean needsRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title and movie id come from the activity's intent, while referer and subject id come
		// from the fragment arguments; a missing MOVIE_ID yields 0.
		Intent intent = getActivity().getIntent();
		setTitle(intent
				.getStringExtra("MOVIE_TITLE"));
		movieId = intent.getIntExtra("MOVIE_ID", 0);
		referer = getArguments().getInt("REFERER");
		subjectId = getArguments().getInt("SUBJECT_ID");
		currentSourceIndex = 0;
		
		playRecordDao = new PlayRecordDao(getActivity());
		// An existing play record supplies the last used source name, which onPostLoad passes to
		// getSourceIndexWithAuto; for a new record sourceName stays null.
		playRecord = playRecordDao.findOrCreateByMovieId(movieId);
		if (!playRecord.isNewRecord()) {
			sourceName = playRecord.source;
		}
		
		
		// Registered here and removed in onDestroy; the listener checks getActivity() because a
		// load can finish while the fragment is detached.
		PlayerManager.getInstance().addListener(postLoadListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views and the episode container must exist before loadMovie, because onPostLoad
		// writes to errorView, contentContainer and episodeContainer.
		initViews(savedInstanceState);
		PlayerManager.getInstance().loadMovie(getActivity(), movieId);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Picks up any episode or source change made in the player; clearing the flag makes later
		// resumes skip it.
		if(needsRefresh){
			refreshSource();
			needsRefresh = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PlayerManager.getInstance().removeListener(postLoadListener);
		PlayerManager.getInstance().clear();
	}

	private void initViews(Bundle savedInstanceState) {
		
		// savedInstanceState becomes the new fragment's arguments, and a fresh
		// EpisodeContainerFragment replaces the container on each call. The listener must be set
		// now, before the child's onActivityCreated builds its adapter, which captures the
		// listener only once.
		episodeContainer = (EpisodeContainerFragment)replaceFragment(EpisodeContainerFragment.class, R.id.ep_container, savedInstanceState);
		episodeContainer.setEpisodeListener(this);
		
		posterView = (ImageView) findView(R.id.iv_poster);
		titleView = (TextView) findView(R.id.tv_title);
		scoreView = (TextView) findView(R.id.tv_score);
		updateInfoView = (TextView) findView(R.id.tv_update_info);
		showTimeView = (TextView) findView(R.id.tv_show_time);
		categoryView = (TextView) findView(R.id.tv_category);
		playButton = (Button)findView(R.id.btn_play);
		playButton.setOnClickListener(playClickListener);
		
		contentContainer = (RelativeLayout) findView(R.id.rlayout_container);
		errorView = (ErrorView) findView(R.id.error_view);
		errorView.setOnRefreshListener(errorRefreshListener);
	}

	private void bindMovie() {
		getImageLoader().displayImage(movie.poster, posterView);
		titleView.setText(movie.title);
		
		// A rating of 0 or below hides the score view instead of showing a zero score.
		if(Float.compare(movie.ratings, 0) > 0){
			scoreView.setText(buildScoreText(movie));
		}else{
			scoreView.setVisibility(View.GONE);
		}
		
		// Worked cases: 5 episodes of a total of 12 shows the updated-to-episode-5 text. A total
		// of 0 means the total is unknown and takes that same branch. 12 of 12 shows the
		// complete-count text.
		if(movie.episodeCount == 0){ // 预告片
			updateInfoView.setText("预告片");
		}else if(movie.totalEpisodeCount == 0 || movie.episodeCount < movie.totalEpisodeCount){
			updateInfoView.setText(String.format("更新至第%s集", movie.episodeCount));
		}else {
			updateInfoView.setText(String.format("%s集全", movie.totalEpisodeCount));
		}
		
		// A publishAt of 0 or less is shown as unknown instead of being converted to a year.
		String showDate = movie.publishAt > 0 ? String.valueOf(AppUtils.getYear(movie.publishAt)) : "未知";
		showTimeView.setText(String.format("年份：%s", showDate));
		
		String tags = AppUtils.join(" ", movie.tags);
		String category = TextUtils.isEmpty(tags) ? "未知" : tags;
		categoryView.setText(String.format("类型：%s", category));
	}


    /**
     * Enlarges the integer part of the rating. For 8.5 the text is "8.5", dot is 1 and the span
     * covers "8"; for 10.0, dot is 2 and "10" is enlarged. The fractional part keeps the view's
     * own size.
     */
    private SpannableStringBuilder buildScoreText(Movie movie) {
        String text = String.valueOf(movie.ratings);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int dot = text.indexOf(".");

        if (dot == 0) {
            dot = text.length() - 1;
        }
        
        builder.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.intro_score_integer_size)), 0, dot,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
    
	/**
	 * Called after returning from the player. The episode highlight is always refreshed, but the
	 * source icon and episode grid change only when the playlist's current source differs from
	 * currentSourceIndex.
	 */
	private void refreshSource(){
		updateEpisodeSelection();
		MoviePlaylist playlist = (MoviePlaylist)PlayerManager.getInstance().getPlaylist();
		if (playlist != null && currentSourceIndex != playlist.getCurrentIndex()) {
			currentSourceIndex = playlist.getCurrentIndex();
			updateSource(playlist);
		}
	}
	
	/**
	 * Each item's id is the index of its source in movie.sources, so the click handler uses the id
	 * directly as the new currentSourceIndex.
	 */
	private void showSourceMenu(View anchorView) {
		PopupMenu popupMenu = new PopupMenu(getActivity(),anchorView);
		MenuItemList itemList = popupMenu.getItems();
		int size = movie.sources.length;
		for(int i=0; i<size;i++){
			itemList.addItem(0, i, 0, getString(movie.sources[i].getResIdOfName()));
		}
		popupMenu.setMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem2 item) {
				currentSourceIndex = item.getItemId();
				MoviePlaylist playlist = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
				// The playlist switches source first; updateSource then passes
				// playlist.getEpisodeNumber() to the pager so the new source's grid is redrawn.
				playlist.selectSource(currentSourceIndex);
				updateSource(playlist);
				return true;
			}
		});
		popupMenu.show();
	}
	
	/**
	 * Puts the chosen source's icon on the action-bar label and redraws the episode grid for that
	 * source; a null entry in movie.sources leaves both unchanged.
	 */
	private void updateSource(MoviePlaylist playlist){
		Source source = movie.sources[currentSourceIndex];
		if(source != null){
			Drawable sourceDrawable= source.getDrawable(getResources());
			sourceView.setCompoundDrawables(null, null, sourceDrawable, null);
			episodeContainer.onSourceChanged(currentSourceIndex, playlist.getEpisodeNumber());
		}
	}
	
	
	
	/**************************************************
	 * load movie
	 **************************************************/
	private Movie movie;
	/**
	 * Receives each load result from PlayerManager, including retries from the error view. The
	 * movie field stays null until this runs. The favorite, download and source-menu listeners are
	 * attached only here, after it is set.
	 */
	private PlayerManager.PlayerListener postLoadListener = new PlayerManager.PlayerListener() {

		@Override
		public void onPostLoad(Movie m) {
			LOG.debug("on post load");
			final FragmentActivity activity = getActivity();
			// A null activity means the fragment is detached, so the result is dropped.
			if (activity == null){
				return;
			}
			movie = m;
			if (movie != null) {
				// A negative status shows a blocking dialog and binds nothing.
				if(movie.status < 0){
					showOfflineDialog();
					return;
				}
				bindMovie();
				// The source is chosen in two steps: first the saved source name via
				// getSourceIndexWithAuto, then the playlist's fallback index, which wins whenever
				// it is not -1.
				currentSourceIndex = movie.getSourceIndexWithAuto(sourceName);

				MoviePlaylist playlist = (MoviePlaylist)PlayerManager.getInstance().getPlaylist();
				if (playlist != null){
					int fallbackIndex = playlist.getFallbackIndex(); 
					if (fallbackIndex != -1){
						currentSourceIndex = fallbackIndex;
					}
				}
				
				// The action-bar strip is inflated without a parent; it is attached later in the
				// posted runnable.
				customActionView = LayoutInflater.from(activity)
						.inflate(R.layout.home_action_filter_layout, null);
				sourceView = (TextView) customActionView.findViewById(R.id.tv_category);
				// Source icon, favorite, source menu and download are wired only when the chosen
				// index lies inside movie.sources; otherwise the strip appears without them.
				if(movie.sources != null 
						&& currentSourceIndex < movie.sources.length){
					Drawable sourceDrawable= movie.sources[currentSourceIndex].getDrawable(getResources());
					sourceView.setCompoundDrawables(null, null, sourceDrawable, null);
					View sourceContainer = customActionView.findViewById(R.id.source_container);
					ImageView favoriteView = (ImageView) customActionView.findViewById(R.id.favorite);
					initFavorite(favoriteView);
					sourceContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showSourceMenu(sourceView);
						}
					});
					
					
					ImageView downloadView = (ImageView) customActionView.findViewById(R.id.download);
					boolean downloadable = false;
					// Download is enabled if at least one source is downloadable, even when the
					// current one is not; otherwise the icon is swapped and no listener is set.
					for(Source s : movie.sources){
						if(s.downloadable){
							downloadable = true;
							break;
						}
					}
					if(downloadable){
						downloadView.setOnClickListener(downloadClickListener);
					}else{
						downloadView.setImageResource(R.drawable.disable_download);
					}
					
				}
				errorView.setVisibility(View.GONE);
				contentContainer.setVisibility(View.VISIBLE);
				
				// The custom view is installed on a later turn of this thread's message loop; the
				// runnable uses the captured activity, not getActivity().
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						LOG.debug("add customView");
						ActionBar ab = activity.getActionBar();
						ab.setCustomView(customActionView,
								new ActionBar.LayoutParams(Gravity.END));
						ab.setDisplayShowCustomEnabled(true);
					}
				});
				
				// Runs last so that the pager's setMovie reads the final currentSourceIndex chosen
				// above.
				episodeContainer.onMovieLoaded(movie);
			} else {
				LOG.error("movie is null.");
				// network error state
				errorView.setState(2);
			}
		}

		@Override
		public void onPreLoad() {
		}
	};

	/**
	 * Not cancelable, so OK is the only way out, and it also finishes the activity.
	 */
	private void showOfflineDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
        build.setTitle(R.string.tips);
        build.setMessage(R.string.offine_msg);
        build.setCancelable(false);
        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        build.create().show();
	}



	private final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FavoriteDao favoriteDao = new FavoriteDao(getActivity());
			// Built from the loaded movie on each click; tags are joined with "/" here, not the
			// space used on screen.
			Favorite fav = new Favorite(movie.title,
					movie.id,movie.poster, movie.publishAt,
					AppUtils.join("/", movie.tags));

			if (favoriteDao.exists(fav)) {
				int result = favoriteDao.deleteFavorite(fav);
				// A non-zero delete count counts as success; on 0 there is no toast and the icon
				// stays as it was.
				if(result != 0){
					ToastUtils.show(getActivity(), "取消收藏了呢", Toast.LENGTH_SHORT);
					setFavoriteIcon((ImageView) v, false);
				}
			} else {
				// When isFull reports the limit, nothing is saved and the icon is unchanged.
				if(favoriteDao.isFull()){
					ToastUtils.show(getActivity(), "收藏超过上限了呢",
							Toast.LENGTH_SHORT);
				} else {
					long result = favoriteDao.save(fav);
					// A save result of -1 counts as failure; only a success changes the icon and
					// reports a FAVORITE action event.
					if (result != -1) {
						ToastUtils.show(getActivity(), "收藏成功了呢", Toast.LENGTH_SHORT);
						setFavoriteIcon((ImageView) v, true);

						Reporter.getInstance().report(
								new ActionEvent(getActivity(),
										ActionEvent.ActionType.FAVORITE, null));
					}
				}
			}
		}
	};
	
	private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	MoviePlaylist playlist = (MoviePlaylist)PlayerManager.getInstance().getPlaylist();
			// The source name is taken from the playlist's current index, not from
			// currentSourceIndex.
			DownloadActivity.startByMovie(getActivity(), movie, movie.sources[playlist.getCurrentIndex()].name);
        }
    };
    
	private final View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MoviePlaylist playlist = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
			if (playlist != null) {
				// A null player means the selected source has no player for the current episode;
				// the toast shows that episode number.
				if(playlist.getCurrentPlayer() != null){
					startPlayer(playlist);
				}else{
					showToast(String.format("该来源没有第%1$d集", playlist.getEpisodeNumber()), Toast.LENGTH_SHORT);
				}
			} else {
				showToast("缺少播放来源", Toast.LENGTH_SHORT);
			}
		}
	};
	
	private final ErrorView.RefreshListener errorRefreshListener = new ErrorView.RefreshListener() {
		@Override
		public void onRefresh() {
			// loading state
			errorView.setState(0);
			// Retries the same load; the result comes back through postLoadListener like the first
			// attempt.
			PlayerManager.getInstance().loadMovie(getActivity(), movieId);
		}
	};

	protected Fragment replaceFragment(Class<?> clazz, int id, Bundle bundle) {
		// Fragment.instantiate sets the bundle as the new fragment's arguments. commit() is
		// asynchronous, so the returned fragment has no views yet when this returns.
		Fragment fragment = Fragment.instantiate(getActivity(), clazz.getName(), bundle);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(id, fragment);
		transaction.commit();
		return fragment;
	}
	
	/**************************************************
	 * EpisodeListener
	 **************************************************/
	@Override
	public void onEpisodeClick(final Episode episode, int position) {
		// The episode is chosen inside the runnable handed to runWithMobileConfirm; if
		// selectEpisode returns false, nothing is highlighted or played.
		NetworkStateManager.getInstance().runWithMobileConfirm(getActivity(),new Runnable() {
			@Override
			public void run() {
				if (episode != null) {
					MoviePlaylist playlist = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
					if (playlist.selectEpisode(episode.index)) {
						updateEpisodeSelection();
						startPlayer(playlist);
					}
				}
			}
		});
	}


	/**************************************************
	 * Others
	 **************************************************/
	private void updateEpisodeSelection() {
		// Does nothing while the episode container or the playlist is still null, for example
		// before the first load.
		MoviePlaylist playlist = (MoviePlaylist) PlayerManager.getInstance().getPlaylist();
		if (episodeContainer != null && playlist != null) {
			episodeContainer.setCurrentEpisode(playlist.getEpisodeNumber());
		}
	}

	private void initFavorite(ImageView favoriteView) {
		favoriteView.setOnClickListener(favoriteClickListener);
		FavoriteDao favoriteDao = new FavoriteDao(getActivity());
		// The icon reflects whether a favorite row exists for movieId at the moment the strip is
		// built.
		Favorite f = favoriteDao.findByMovieId(movieId);
		setFavoriteIcon(favoriteView, f != null);
	}

	private void setFavoriteIcon(ImageView view, boolean fav) {
		// The label is found through the icon's parent, so the layout must keep favorite_label
		// under the same parent as the icon.
		view.setImageResource(fav ? R.drawable.player_collect : R.drawable.un_favorite);
		((TextView) ((View) view.getParent()).findViewById(R.id.favorite_label))
				.setText(fav ? R.string.favorite_remove : R.string.favorite_add);
	}
	
	private void startPlayer(MoviePlaylist playlist){
		int playMode = playlist.getCurrentSource().playMode; // 0 opens the native player
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("REFERER", referer);
		b.putInt("SUBJECT_ID", subjectId);
		// Legacy devices keep mode 2 and so always open WebPlayActivity. Other devices use the
		// source's playMode, where 0 picks PlayerActivity and any other value the web player.
		int webplayerMode = 2;
		if(!AppUtils.isLegacyDevice()){
			webplayerMode = playMode;
		}
		
		if (webplayerMode == 0) {
			i.setClass(getActivity(), PlayerActivity.class);
		} else {
			i.setClass(getActivity(), WebPlayActivity.class);
		}
		// The intent carries only REFERER and SUBJECT_ID; neither the movie nor the episode is
		// passed in it.
		i.putExtras(b);
		startActivity(i);		
		// Makes the next onResume sync source and episode with the playlist.
		needsRefresh = true;
	}
}
