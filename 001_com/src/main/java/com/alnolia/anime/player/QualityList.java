/*
 * Turns a set of numeric quality levels into display labels and a position-to-level map for a
 * selection list. Only levels 1 to 3 are kept, in ascending order, and label i and level i
 * describe the same entry. When the input is null or empty, nothing is built, and the lookups
 * return -1.
 */
package com.alnolia.anime.player;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseIntArray;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QualityList {
	private static final Logger log = Logger.getLogger(QualityList.class);

	private final Context context;
	private int[] qualities;
	private String[] qualityNames;
	/**
	 * Maps list position to quality level; keys run 0 to size-1 in insertion order, so an entry's
	 * index equals its key.
	 */
	private SparseIntArray qualityValues;

	public QualityList(Context context, int[] qualities) {
		this.context = context;
		this.qualities = qualities;

		buildQualities();
	}

	private void buildQualities() {
		if (qualities == null || qualities.length == 0) return;

		// Sorts the supplied array itself in ascending order, so the labels come out from lowest
		// to highest level.
		Arrays.sort(qualities);
		List<Integer> list = new ArrayList<Integer>();
		// Levels outside 1 to 3 are dropped. For example, {3, 1, 5, 2} gives {1, 2, 3}, labelled
		// smooth, base and high.
		for (int i : qualities)
			if (i <= 3 && i >= 1)
				list.add(i);

		final int size = list.size();
		qualityNames = new String[size];
		qualityValues = new SparseIntArray();
		String name = null;
		Resources res = context.getResources();
		for (int i = 0; i < size; i++) {
			int qualityValue = list.get(i);
			switch (qualityValue) {
			case 1:
				name = res.getString(R.string.quality_smooth);
				break;
			case 2:
				name = res.getString(R.string.quality_base);
				break;
			case 3:
				name = res.getString(R.string.quality_high);
				break;

			default:
				break;
			}
			qualityNames[i] = name;
			// Position i gets the level at i, so list positions and labels stay aligned.
			qualityValues.put(i, qualityValue);
		}
	}

	/**
	 * @return the qualityNames
	 */
	public String[] getLabels() {
		return qualityNames;
	}

	/**
	 * Returns the position of the item's level. With levels {1, 2, 3}, an item of quality 3 gives
	 * 2. Duplicates give the first match, and a level that is not present gives -1.
	 */
	public int indexOf(PlayItem item) {
		return qualityValues == null ? -1 : qualityValues.indexOfValue(item.getQuality());
	}

	/**
	 * A position with no entry returns the SparseIntArray default of 0, not -1.
	 */
	public int getQuality(int index) {
		return qualityValues == null ? -1 : qualityValues.get(index);
	}
}
