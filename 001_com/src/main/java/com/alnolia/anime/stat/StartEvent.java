/*
 * Builds the app-start report: OS release, device model, the checkVersionChanged result as 1 or 0,
 * and the channel from AppUtils.
 */
package com.alnolia.anime.stat;

import android.content.Context;
import android.os.Build;

import com.alnolia.anime.support.AppUtils;

public class StartEvent extends ReportParams {

	public StartEvent(Context context) {
		super("android_anime_start", context);
		addValue(Build.VERSION.RELEASE);
		addValue(Build.MODEL);
		addBoolean(AppUtils.checkVersionChanged(context));
		addValue(AppUtils.getUmengChannel(context));
	}

}
