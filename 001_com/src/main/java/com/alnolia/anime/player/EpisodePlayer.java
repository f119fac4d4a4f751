/*
 * Resolves one online episode into a playable URI. start() launches a PageParseTask on the
 * episode's page URL. Its completion handler stores the returned parser, reads the duration and
 * the available qualities, and settles on a quality. It then turns that quality's segment list
 * into a URI served by MediaServerController. The parser, qualities and quality fields mean
 * something only after a parse completes, and a set UriCallback is told the result, or null when
 * no parser came back.
 */
package com.alnolia.anime.player;

import android.content.Context;
import android.net.Uri;

import com.alnolia.logging.Logger;
import com.alnolia.anime.data.Episode;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.mediaserver.MediaServerController;

public class EpisodePlayer implements PlayItem {

	private static final Logger log = Logger.getLogger(EpisodePlayer.class);

	private Context context;

	private Episode episode;
	private int index;

	private IParser parser;
	private PageParseTask parseTask;

	private int quality;
	private long duration;

	private int[] qualities;
	private UriCallback uriCallback;

	private PageParseTask.ParseListener parseListener = new PageParseTask.ParseListener() {
		@Override
		public void onParseStart() {
		}

		@Override
		public void onParseComplete(IParser parser, Object params, String errorMsg) {

			Uri uri = null;
			// A null parser leaves uri null, but the callback below is still invoked with that
			// null.
			if (parser != null) {

				EpisodePlayer.this.parser = parser;

				duration = EpisodePlayer.this.parser.getDuration();
				qualities = EpisodePlayer.this.parser.getQualities();

				PlaybackSettings setting = PlaybackSettings.getInstance(context);
				// When the stored preference is -1, a default is picked from the parsed list. Any
				// other value goes through setQuality, so a level this episode lacks falls back to
				// a nearby one.
				if (setting.getPlayQuality() != -1) {
					setQuality(setting.getPlayQuality());
				} else {
					quality = pickDefaultQuality();
				}
				log.debug("current quality is {}.", quality);
				uri = getUri();

			}

			if (uriCallback != null) {
				uriCallback.onUriReady(uri);
			}
		}
	};

	public EpisodePlayer(Context context, Episode episode) {
		this.context = context;
		this.episode = episode;
		this.index = 0; //default
	}

	public Episode getEpisode() {
		return episode;
	}

	public int[] getQualities() {
		return qualities;
	}

	@Override
	public int getQualityCount() {
		// Zero until a parse has delivered the quality list.
		return qualities != null ? qualities.length : 0;
	}

	@Override
	public int getQuality() {
		return quality;
	}

	@Override
	public void setQuality(int quality) {

		// Returns early when the value is unchanged, without checking whether it is available.
		if (this.quality == quality) {
			//nothing to do.
		} else {
			// -1 marks "not found yet" and stays the result if no level from 1 to 3 is available.
			// Example: available {1,2}, request 3: the upward loop starts at 4 and finds nothing,
			// and the downward loop takes 2.
			this.quality = -1;

			if (!isQualityAvailable(quality)) {
				// fall back to the nearest available quality, higher ones first
				for (int i = quality + 1; i <= 3; i++) {
					if (isQualityAvailable(i)) {
						this.quality = i;
						break;
					}
				}

				if (this.quality == -1) {
					for (int i = quality - 1; i >= 1; i--) {
						if (isQualityAvailable(i)) {
							this.quality = i;
							break;
						}
					}
				}

			} else {
				this.quality = quality;
			}
		}
	}

	@Override
	public int getQualityIndex() {
		return getQuality();
	}

	@Override
	public void setQualityIndex(int quality) {
		setQuality(quality);
	}

	/**
	 * 1 for an online episode; downloaded items answer 0.
	 */
	@Override
	public int getType() {
		return 1;
	}

	public boolean isQualityAvailable(int quality) {
		return QualityUtils.containsQuality(qualities, quality);
	}

	private int pickDefaultQuality() {
		return QualityUtils.chooseDefaultQuality(qualities);
	}

	public void stop() {
		cancelParse();
	}

	public void start() {
		// Any earlier parse is cancelled first, so at most one parse task is held at a time.
		cancelParse();

		parseTask = new PageParseTask(this);
		parseTask.setParseListener(parseListener);
		parseTask.execute(episode.url);
	}


	/**
	 * Valid only after a successful parse, since it reads the parser set in onParseComplete.
	 */
	public SegmentList getStreamInfo() {
		return SegmentList.parseSegments(parser, quality);
	}

	public void setUriCallback(UriCallback uriCallback) {
		this.uriCallback = uriCallback;
	}

	@Override
	public Uri getUri() {

		SegmentList segments = getStreamInfo();
		// No segment list for the chosen quality yields a null URI.
		if (segments == null) {
			return null;
		}
		return MediaServerController.getInstance().createUri(
				segments.urls, segments.durations);
	}

	private void cancelParse() {
		if (parseTask != null) {
			parseTask.cancel(true);
			parseTask = null;
		}
	}

	public interface UriCallback {
		void onUriReady(Uri uri);
	}

}
