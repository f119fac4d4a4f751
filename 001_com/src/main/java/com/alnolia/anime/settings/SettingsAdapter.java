/*
 * List adapter that keeps setting rows in the order they are added and lets each row build its own
 * view and handle its own click. The hosting fragment's item listener looks a row up with getEntry
 * and forwards the click to it.
 */
package com.alnolia.anime.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置项列表Adapter
 */
public class SettingsAdapter extends BaseAdapter {

	/**
	 * 表示设置项的菜单条目
	 */
	public interface SettingItem {
		public abstract View createView();

		public abstract void onClick(View view);
	}

	private final List<SettingItem> items = new ArrayList<SettingItem>();

	public void addItem(SettingItem item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return getEntry(pos);
	}

	public SettingItem getEntry(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call inflates a fresh row from the item.
		return getEntry(pos).createView();
	}
}
