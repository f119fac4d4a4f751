package com.alnolia.anime.player;

import android.content.Context;
import android.os.AsyncTask;

import com.alnolia.logging.Logger;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Movie;
import com.alnolia.anime.database.PlayRecord;
import com.alnolia.anime.database.PlayRecordDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the playlist of the movie being shown or played. The movie is loaded in the background;
 * the playlist starts at the episode and source of the movie's play record, if any.
 */
public class PlayerManager {

	private static final Logger log = Logger.getLogger(PlayerManager.class);

	/**
	 * Null before init and after release, and getInstance returns null then.
	 */
	private static PlayerManager instance = null;

	public static void init() {
		// Replaces any earlier instance as it is. Only release cancels loading and releases the
		// playlist.
		instance = new PlayerManager();
	}

	public static void release() {
		if (instance != null) {
			instance.cancelLoading();
			instance.clear();
			instance = null;
		}
	}

	public static PlayerManager getInstance() {
		return instance;
	}

	private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
	private MoviePlaylist playlist;
	private LoadTask loadTask;

	private PlayerManager() {
	}

	public void addListener(PlayerListener listener) {
		// A duplicate add is ignored. Listeners are notified in the order they were added.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(PlayerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners get onPreLoad now and onPostLoad with the movie, or null on failure.
	 */
	public void loadMovie(Context context, int movieId) {
		startLoading(context, movieId, false);
	}

	/**
	 * Listeners get onLoading now and onResult with the movie, or null on failure.
	 */
	public void play(Context context, int movieId) {
		startLoading(context, movieId, true);
	}

	public void cancelLoading() {
		if (loadTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so listeners that got onPreLoad or
			// onLoading get no matching end call.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void clear() {
		if (playlist != null) {
			playlist.release();
			playlist = null;
		}
	}

	private void startLoading(Context context, int movieId, boolean play) {
		cancelLoading();
		// Iterates a copy, so a listener may add or remove listeners from inside its callback.
		for (PlayerListener l : new ArrayList<PlayerListener>(listeners)) {
			if (play) {
				l.onLoading();
			} else {
				l.onPreLoad();
			}
		}
		// The application context, so the background task holds no activity.
		loadTask = new LoadTask(context.getApplicationContext(), movieId, play);
		loadTask.execute();
	}

	private void onLoaded(LoadTask task, Movie movie, MoviePlaylist newPlaylist) {
		// Clears the field only for its own task, so a newer task stays tracked.
		if (loadTask == task) {
			loadTask = null;
		}
		// The playlist is in place before the listeners run, since they read it.
		if (newPlaylist != null) {
			// The old playlist is released before it is replaced.
			clear();
			playlist = newPlaylist;
		}
		for (PlayerListener l : new ArrayList<PlayerListener>(listeners)) {
			// The flag given to startLoading decides which pair of callbacks listeners get.
			if (task.play) {
				l.onResult(movie);
			} else {
				l.onPostLoad(movie);
			}
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Movie> {
		private final Context context;
		private final int movieId;
		private final boolean play;
		private MoviePlaylist newPlaylist;

		LoadTask(Context context, int movieId, boolean play) {
			this.context = context;
			this.movieId = movieId;
			this.play = play;
		}

		@Override
		protected Movie doInBackground(Void... params) {
			Movie movie = DataProxy.getInstance().loadMovie(movieId);
			if (movie != null) {
				// Read in the background. A null record means the movie was never played, and the
				// playlist starts with no recorded source.
				PlayRecord record = new PlayRecordDao(context).findByMovieId(movieId);
				String source = record != null ? record.source : null;
				newPlaylist = new MoviePlaylist(context, movie, movie.getSourceIndexWithAuto(source));
				if (record != null && !newPlaylist.selectEpisode(record.episode)) {
					// no source has the recorded episode any more: start from the first one
					newPlaylist = new MoviePlaylist(context, movie, movie.getSourceIndexWithAuto(source));
				}
			}
			log.debug("movie {} loaded: {}", movieId, movie != null);
			return movie;
		}

		@Override
		protected void onPostExecute(Movie movie) {
			onLoaded(this, movie, newPlaylist);
		}
	}

	/**
	 * loadMovie reports through onPreLoad/onPostLoad, play through onLoading/onResult; a listener
	 * overrides the pair it asks for.
	 */
	public static abstract class PlayerListener {
		public void onPreLoad() {
		}

		public void onPostLoad(Movie movie) {
		}

		public void onLoading() {
		}

		public void onResult(Movie movie) {
		}
	}
}
