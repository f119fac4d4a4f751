/*
 * Binds a list of play records to list rows, each showing a poster, title, latest update episode
 * and how far the user watched. setRecords replaces the list the adapter holds. On each bind,
 * getView looks up update info for the row's movie through the DAO and builds the row's text
 * labels from it. Unless popups are disabled, a detail button on each row opens a popup, and
 * tapping the popup starts DetailActivity for that row's movie.
 */
package com.alnolia.anime.playrecord;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.database.MovieUpdateInfo;
import com.alnolia.anime.database.MovieUpdateInfoDao;
import com.alnolia.anime.database.PlayRecord;
import com.alnolia.anime.detail.DetailActivity;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.stat.VvEvent;

import java.util.ArrayList;
import java.util.List;

public class PlayRecordAdapter extends BaseAdapter {
	private static final Logger logger = Logger.getLogger(PlayRecordAdapter.class);

	/**
	 * A list passed to the constructor is used as given, so setRecords clears and refills the
	 * caller's list in place.
	 */
	private List<PlayRecord> records;
	private Fragment fragment;
	private MovieUpdateInfoDao movieUpdateDao;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	/**
	 * When true, the detail button does nothing.
	 */
	private boolean popupDisabled = false;

	public PlayRecordAdapter(Fragment fragment,
			MovieUpdateInfoDao movieUpdateDao, ImageLoader imageLoader) {
		this(fragment, movieUpdateDao, imageLoader, null);
	}
	public PlayRecordAdapter(Fragment fragment,
			MovieUpdateInfoDao movieUpdateDao, ImageLoader imageLoader,
			List<PlayRecord> records) {

		this.fragment = fragment;
		this.movieUpdateDao = movieUpdateDao;
		this.imageLoader = imageLoader;
		this.inflater = LayoutInflater.from(fragment.getActivity());
		if (records != null) {
			this.records = records;
		} else {
			this.records = new ArrayList<PlayRecord>();
		}
	}
	
	public void setPopupDisabled(boolean popupDisabled) {
		this.popupDisabled = popupDisabled;
	}

	/**
	 * Clears the held list, refills it and notifies the view; a null argument leaves the list
	 * empty.
	 */
	public void setRecords(List<PlayRecord> records) {
		this.records.clear();
		if (records != null) {
			this.records.addAll(records);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Does not notify the list view; callers must call notifyDataSetChanged afterwards.
	 */
	public void removeRecord(PlayRecord record) {
		if (records.contains(record)) {
			this.records.remove(record);
		}
	}

	@Override
	public int getCount() {
		return this.records.size();
	}

	public PlayRecord getRecord(int position) {
		// Returns null for a position at or past the end instead of throwing; getItemId then
		// reports 0.
		return position < getCount() ? records.get(position) : null;
	}

	@Override
	public Object getItem(int position) {

		return this.getRecord(position);
	}

	@Override
	public long getItemId(int position) {

		PlayRecord record = getRecord(position);

		return record != null ? record.movieId : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Row views are recycled: a new row caches its child views in a ViewHolder tag, and a
		// recycled one reuses them.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.play_record_item, null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.episodeView = (TextView) convertView
					.findViewById(R.id.tv_update_episode);
			holder.updateTagView = (TextView) convertView
					.findViewById(R.id.tv_update_tag);
			holder.recordView = (TextView) convertView
					.findViewById(R.id.tv_record);
			holder.posterView = (ImageView) convertView
					.findViewById(R.id.iv_poster);
			holder.detailButton = (ImageButton) convertView
					.findViewById(R.id.btn_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The listener is set on every bind because a recycled row's button would otherwise still
		// refer to an earlier position.
		holder.detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!popupDisabled) {
					RelativeLayout viewGroup = (RelativeLayout) inflater
							.inflate(R.layout.playrecord_popup, null);
					int realWidth = (int) fragment.getResources().getDimension(
							R.dimen.play_record_popup_width);
					int realHeight = (int) fragment.getResources().getDimension(
							R.dimen.play_record_popup_height);
					final PopupWindow popupWindow = new PopupWindow(viewGroup,
							realWidth, realHeight);
					// Focusable and outside-touchable with a background set, so a touch outside
					// the popup dismisses it.
					popupWindow.setFocusable(true);
					popupWindow.setOutsideTouchable(true);
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					// The x offset puts the popup's right edge at the button's center: a 100-pixel
					// button and a 300-pixel popup give 50 - 300 = -250.
					popupWindow.showAsDropDown(view, view.getWidth() / 2
							- realWidth, 0);
					viewGroup.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Uses the position captured at bind time; if the list has shrunk
							// since then, get throws.
							PlayRecord record = PlayRecordAdapter.this.records
									.get(position);
							if (record != null) {
								popupWindow.dismiss();
								DetailActivity.start(fragment, record.movieId,
										record.name,
										VvEvent.Referer.PLAY_RECORD);
							}
						}
					});
				}
			}
		});

		PlayRecord record = records.get(position);
		if (record != null) {
			// The poster URL is built from the movie id alone.
			String posterUrl = "http://anime.m.video.example/images/movies/"
					+ record.movieId + ".jpg";
			imageLoader.displayImage(posterUrl, holder.posterView);
			holder.titleView.setText(record.name);

			// update info
			MovieUpdateInfo info = movieUpdateDao.findByMovieId(record.movieId);
			// The update tag shows only when the stored info has the update state; missing info
			// hides it.
			if (info != null && info.update == MovieUpdateInfo.STATE_UPDATE) {
				holder.updateTagView.setVisibility(View.VISIBLE);
			} else {
				holder.updateTagView.setVisibility(View.GONE);
			}
			if (info != null) {
				// Zero update episodes shows the trailer label. Otherwise, if the total is known
				// and the update has reached it, the complete label is shown: total 24 and update
				// 24 give 24集全. Anything else shows the episode the movie is updated to.
				if (info.updateEpisode == 0) {
					holder.episodeView.setText("预告片");
				} else if (record.totalEpisode != 0
						&& info.updateEpisode >= record.totalEpisode) {
					holder.episodeView.setText(String.format("%1$d集全",
							record.totalEpisode));
				} else {
					holder.episodeView.setText(String.format("更新至第%1$d集",
							info.updateEpisode));
				}
			} else {
				// Cleared so a recycled row does not keep the previous movie's label.
				holder.episodeView.setText("");
			}

			// play record
			String recordStr;

			// A finished single-episode record omits the episode number.
			if (record.isFinished()) {
				if (record.totalEpisode == 1) {
					recordStr = "观看完成";
				} else {
					recordStr = String.format("第%1$d集观看完成", record.episode);
				}
			} else {
				// Position is in milliseconds: 5,430,000 gives 5430 seconds, which is 90 minutes,
				// so hour is 1 and minute is 30.
				int hour = record.position / 1000 / 60 / 60;
				int minute = record.position / 1000 / 60 % 60;
				// null when less than one minute was watched
				String time;
				if (hour > 0) {
					time = String.format("%1$d小时%2$d分钟", hour, minute);
				} else if (minute > 0) {
					time = String.format("%1$d分钟", minute);
				} else {
					time = null;
				}
				// Single-episode records omit the episode number; under one minute of watching
				// uses the short label instead of a time.
				if (record.totalEpisode == 1) {
					recordStr = time != null ? String.format("观看至%1$s", time)
							: "观看少于1分钟";
				} else {
					recordStr = time != null ? String.format("观看第%1$d集至%2$s",
							record.episode, time) : String.format(
							"观看第%1$d集少于1分钟", record.episode);
				}
			}
			holder.recordView.setText(recordStr);
		}

		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder {
		TextView titleView;
		TextView episodeView;
		TextView updateTagView;
		TextView recordView;
		ImageView posterView;
		ImageButton detailButton;
	}
}
