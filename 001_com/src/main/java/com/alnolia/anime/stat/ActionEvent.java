/*
 * Builds the android_anime_action report: after the common fields it appends the action name and,
 * when a page is given, the page name.
 */
package com.alnolia.anime.stat;

import android.content.Context;

public class ActionEvent extends ReportParams {

	public
	enum ActionType {
		DOWNLOAD("download"), FAVORITE("favorite"), CLICK("click");
		String action;
		ActionType(String action) {
			this.action = action;
		}
		public String getAction() {
			return action;
		}
	}
	
	public
	enum PageType {
		MY_ANIME("my_anime"),
		FEATURED("featured"),
		UPDATE_TABLE("update_table"),
		NEW_ARRIVAL("new_arrival"),
		CATEGORY("category");
		
		String name;
		
		PageType(String name) {
			this.name = name;
		}
		
		String getName() {
			return name;
		}
		
		/**
		 * Maps a position to the constant with that ordinal, so 2 gives UPDATE_TABLE; any position
		 * outside 0 to 4 gives null, which the constructor skips.
		 */
		public static PageType getPage(int position) {
			PageType result = null;
			for (PageType page : PageType.values()) {
				if (page.ordinal() == position) {
					result = page;
					break;
				}
			}
			return result;
		}
	}
	
	public ActionEvent(Context context, ActionType type, PageType page) {
		super("android_anime_action", context);
		addValue(type.getAction());
		if (page != null) addValue(page.getName());
	}

}
