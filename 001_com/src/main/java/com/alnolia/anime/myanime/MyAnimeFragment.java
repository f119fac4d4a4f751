/*
 * Builds the "my anime" menu as a list of four entries: local downloads, play records, favourites
 * and settings. Each entry has an icon, a title and a Runnable that opens its screen. buildItems
 * fills the list, MyAnimeAdapter shows each entry as one TextView with its icon on the left, and
 * onItemClick runs the tapped entry's Runnable.
 */
package com.alnolia.anime.myanime;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment;
import com.alnolia.anime.favorite.FavoriteActivity;
import com.alnolia.anime.local.LocalDownloadActivity;
import com.alnolia.anime.playrecord.PlayRecordActivity;
import com.alnolia.anime.settings.SettingsActivity;
import com.alnolia.anime.support.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MyAnimeFragment extends BaseFragment implements OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_myanime, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.initList();
	}

	private void initList() {
		ListView list = (ListView) findView(android.R.id.list);
		// The entries are built once, when the activity is created, and live as long as this
		// adapter.
		list.setAdapter(new MyAnimeAdapter(this.getActivity(), this.buildItems()));
		list.setOnItemClickListener(this);
	}

	/**
	 * The list order here is the order on screen, so a click at position 0 opens local downloads
	 * and a click at position 3 opens settings.
	 */
	private List<MyAnimeItem> buildItems() {
		List<MyAnimeItem> items = new ArrayList<MyAnimeItem>();
		MyAnimeItem item = new MyAnimeItem();
		item.iconRes = R.drawable.icon_local;
		item.title = this.getResources().getString(R.string.myanime_local);
		item.action = new Runnable() {

			@Override
			public void run() {
				// An empty BasicNameValuePair array starts the activity with no extra parameters.
				AppUtils.startActivityWithParams(getActivity(), LocalDownloadActivity.class,
						new BasicNameValuePair[0]);
			}
		};
		items.add(item);

		item = new MyAnimeItem();
		item.iconRes = R.drawable.icon_playrecord;
		item.title = this.getResources().getString(R.string.myanime_playrecord);
		item.action = new Runnable() {

			@Override
			public void run() {
				PlayRecordActivity.start(getActivity());
			}
		};
		items.add(item);

		item = new MyAnimeItem();
		item.iconRes = R.drawable.icon_favor;
		item.title = this.getResources().getString(R.string.myanime_favor);
		item.action = new Runnable() {

			@Override
			public void run() {
				FavoriteActivity.start(getActivity());
			}
		};
		items.add(item);

		item = new MyAnimeItem();
		item.iconRes = R.drawable.icon_settings;
		item.title = this.getResources().getString(R.string.settings);
		item.action = new Runnable() {

			@Override
			public void run() {
				AppUtils.startActivityWithParams(getActivity(), SettingsActivity.class,
						new BasicNameValuePair[0]);
			}
		};
		items.add(item);

		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position is used directly as the index into the adapter's list; a null item,
		// which happens only when the list is null, is ignored.
		MyAnimeItem item = ((MyAnimeAdapter)parent.getAdapter()).getItemAt(position);
		if (item != null) {
			item.action.run();
		}
	}

	/**
	 * Plain holder for one entry: a drawable resource id, display text, and the action run on
	 * click.
	 */
	private static class MyAnimeItem {
		int iconRes;
		String title;
		Runnable action;
	}

	private class MyAnimeAdapter extends BaseAdapter {
		private List<MyAnimeItem> items;
		private LayoutInflater inflater;

		public MyAnimeAdapter(Context context, List<MyAnimeItem> items) {
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list is treated as empty, so the ListView shows no rows.
			return this.items == null ? 0 : this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getItemAt(position);
		}

		public MyAnimeItem getItemAt(int position) {
			// A null list returns null, but a position outside a non-null list throws from
			// List.get.
			return this.items == null ? null : this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when the ListView has no recycled view to offer; recycled
			// rows reuse the TextView cached in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.myanime_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_playrecord);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleView.setText(this.getItemAt(position).title);
			// The icon is set as the left drawable of the same TextView, so each row needs only
			// one view. getResources here is the enclosing fragment's.
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(this.getItemAt(position).iconRes), null, null, null);
			return convertView;
		}
	}

	private static class ViewHolder {
		TextView titleView;
	}
}
