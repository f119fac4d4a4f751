/*
 * Builds the android_anime_vv report and defines the enums whose codes it carries. After the
 * common fields come the referer index, the category indices joined by commas, the source host
 * index, a cache flag, the session id, the subject, the quality name, puTime and the position. The
 * longer constructor adds a sequence number last.
 */
package com.alnolia.anime.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.alnolia.anime.source.SourceHosts.SourceHost;

public class VvEvent extends ReportParams {

	public VvEvent(Context context, Referer referer, Category2[] categorys,
			SourceHost sourceHost, long sessionId, boolean cached,
			int subject, Quality quality, long puTime, int pos, int sequence) {
		super("android_anime_vv", context);
		addInt(referer.getIndex());
		addValue(joinCategoryIndices(categorys));
		addInt(sourceHost.getIndex());
		// The flag is inverted: a cached play is sent as 0 and an uncached one as 1.
		addInt(cached ? 0 : 1);
		addLong(sessionId);
		addInt(subject);
		// The constant name, such as HD, is sent rather than its numeric quality value.
		addValue(quality.name());
		addLong(puTime);
		addInt(pos);
		addInt(sequence);
	}

	public VvEvent(Context context, Referer referer, Category2[] categorys,
			SourceHost sourceHost, long sessionId, boolean cached,
			int subject, Quality quality, long puTime, int pos) {
		super("android_anime_vv", context);
		addInt(referer.getIndex());
		addValue(joinCategoryIndices(categorys));
		addInt(sourceHost.getIndex());
		addInt(cached ? 0 : 1);
		addLong(sessionId);
		addInt(subject);
		addValue(quality.name());
		addLong(puTime);
		addInt(pos);
	}

	public enum Referer {

		UNKNOWN("未知", -1),
		FEATURED("精选", 0),
		NEW_ARRIVIAL("新番", 1),
		PLAY_RECORD("播放记录", 2),
		CAGETORY("分类", 3),
		SEARCH("搜索", 4),
		FAVORITE("收藏", 5),
		SCHEDULES("放送时间表", 6),
		SEARCH_RECORD("搜索记录", 7),
		DOWNLOAD("下载视频", 8),
		SUBJECT_DETAIL("专题详情", 9);

		public int getIndex() {
			return index;
		}

		String name;
		int index;

		Referer(String name, int index) {
			this.name = name;
			this.index = index;
		}

		/**
		 * Linear search by index; an unmatched value such as 42 gives UNKNOWN, whose index is -1.
		 */
		public static Referer getReferer(int index) {
			Referer result = UNKNOWN;
			for (Referer referer : values()) {
				if (index == referer.index) {
					result = referer;
					break;
				}
			}
			return result;
		}

	}

	public enum Category2 {

		UNKNOWN("未知", -1),
		COURAGE("热血", 0),
		SPORTS("运动", 1),
		FUNNY("搞笑", 2),
		ADVENTURE("冒险", 3),
		MYSTERY("悬疑", 4),
		LOLI("萝莉", 5), 
		SCI_FI("科幻", 6), 
		CURE("治愈", 7),
		FANTASY("神魔", 8), 
		MECH("机战", 9), 
		ROMANCE("恋爱", 10), 
		BEAUTY("美少女", 11), 
		HAREM("后宫", 12),
		TANBI("耽美", 13),
		LES("百合", 14),
		MOVIE("OVA/剧场版", 15),
		LITE("泡面番", 16);

		private String name;
		private int index;

		Category2(String name, int index) {
			this.name = name;
			this.index = index;
		}

		int getCategory() {
			return index;
		}

		String getName() {
			return name;
		}

		/**
		 * Matches the label exactly, case and spacing included; unmatched labels give UNKNOWN.
		 */
		public static Category2 getCategory(String name) {
			Category2 result = UNKNOWN;
			for (Category2 category : Category2.values()) {
				if (category.name.equals(name)) {
					result = category;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Null or empty input gives an empty array. Each label is trimmed before lookup, so an unknown
	 * label becomes UNKNOWN rather than being dropped.
	 */
	public static Category2[] parseCategories(String[] categorys) {
		List<Category2> categories = new ArrayList<Category2>();
		if (categorys != null && categorys.length > 0) {
			for (String category : categorys) {
				categories.add(Category2.getCategory(category.trim()));
			}
		}
		return categories.toArray(new Category2[categories.size()]);
	}

	/**
	 * Example: COURAGE and UNKNOWN give "0,-1", because each index gets a trailing comma and the
	 * substring removes the last one. Null or empty input gives an empty string.
	 */
	private static String joinCategoryIndices(Category2[] categories) {
		if (categories == null || categories.length <= 0) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (Category2 category : categories) {
			builder.append(category.index).append(",");
		}
		return builder.substring(0, builder.length() - 1);
	}

	public enum Quality {
		UNKNOWN(0),
		LD(1), 
		SD(2),
		HD(3);

		public int quality;

		Quality(int quality) {
			this.quality = quality;
		}

		/**
		 * Maps 0 to 3 to their constants; any other number gives UNKNOWN.
		 */
		public static Quality getQuality(int quality) {
			Quality result = UNKNOWN;
			for (Quality q : Quality.values()) {
				if (q.quality == quality) {
					result = q;
					break;
				}
			}
			return result;
		}

	}

}
