/*
 * Static helpers for quality levels: a membership test, a default choice and a name resource
 * lookup.
 */
package com.alnolia.anime.player;

import com.alnolia.anime.R;

public class QualityUtils {

	/**
	 * 是否包含某画质
	 * 
	 * @param quality
	 *            视频画质
	 */
	public static boolean containsQuality(int[] values, int quality) {
		// A null array contains nothing.
		boolean contains = false;
		if(values != null) {
			for (int i : values) {
				if(i == quality) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	/**
	 * 选择缺省画质
	 */
	public static int chooseDefaultQuality(int[] qualities) {
		// Prefers level 2, then level 3, and otherwise falls back to 1 even if 1 is absent or the
		// array is null. For example, {1, 3} gives 3.
		int quality = 1;
		if(containsQuality(qualities, 2)) {
			quality = 2;
		} else if(containsQuality(qualities, 3)) {
			quality = 3;
		}

		return quality;
	}

	/**
	 * 根据画质获取画质名称资源id
	 */
	public static int getQualityNameRes(int quality) {
		// Level 3 maps to the high name, level 1 to the smooth name, and every other value to the
		// base name.
		int qualityNameRes = R.string.quality_base;
		switch (quality) {
			case 3:
				qualityNameRes = R.string.quality_high;
				break;
			case 1:
				qualityNameRes = R.string.quality_smooth;
			default:
				break;
		}

		return qualityNameRes;
	}
}
