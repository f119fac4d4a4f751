/*
 * Turns storage entries into display names and paths for the storage dialog, and tracks which
 * index is selected. The constructor names every entry, then restores the selection from the path
 * saved in PlaybackSettings. The dialog afterwards reads and writes selectedIndex directly.
 */
package com.alnolia.anime.settings;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.mediaserver.downloadengine.StorageStats;

import java.util.List;

/**
 * 下载存储位置的可选项
 */
class StorageOptions {

	private static final Logger LOG = Logger.getLogger(StorageOptions.class);

	private List<StorageStats> storages = null;
	/**
	 * Same length and order as storages, so one index addresses both a name and a path.
	 */
	String[] names = null;
	/**
	 * -1 means no entry's path matches the saved path.
	 */
	int selectedIndex = -1;

	/**
	 * Names are numbered separately for each kind, with a suffix from the second entry of a kind
	 * onward. For example, [removable, non-removable, removable] gives "SD卡", internal storage,
	 * "SD卡1".
	 */
	public StorageOptions(List<StorageStats> downloadEntries) {
		this.storages = downloadEntries;
		this.names = new String[downloadEntries.size()];

		int sdMax = 0;
		int inMax = 0;
		for (int i = 0; i < downloadEntries.size(); i++) {
			StorageStats stats = downloadEntries.get(i);

			if (!stats.removable) {
				String inStoragePrefix = KankanApplication.instance
						.getResources().getString(R.string.internal_storage);
				names[i] = inStoragePrefix;
				if (inMax > 0) {
					names[i] = names[i] + inMax;
				}
				inMax++;
			} else {
				names[i] = "SD卡";
				if (sdMax > 0) {
					names[i] = names[i] + sdMax;
				}
				sdMax++;
			}
		}

		restoreSelection();
	}

	public String[] getNames() {
		return names;
	}

	public String getSelectedName() {
		// Falls back to the first name when nothing is selected, which needs at least one entry;
		// the fragment builds options only from non-empty lists.
		int index = selectedIndex == -1 ? 0 : selectedIndex;
		return names[index];
	}

	public String getPath(int i) {
		return storages.get(i).path;
	}

	/**
	 * 按已保存的存储路径恢复选中项
	 */
	private int restoreSelection() {
		String videoStoragePosition = PlaybackSettings.getInstance(
				KankanApplication.instance).getVideoStoragePosition();
		// An empty saved path selects the first entry, while a non-empty path that equals no
		// entry's path leaves -1.
		if (!videoStoragePosition.equals("")) {
			for (int i = 0; i < storages.size(); i++) {
				if (videoStoragePosition.equals(getPath(i))) {
					selectedIndex = i;
					break;
				}
			}
		} else {
			selectedIndex = 0;
		}
		return selectedIndex;
	}
}
