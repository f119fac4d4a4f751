/*
 * Base for failure reports, all sent under the event name android_anime_disorder.
 */
package com.alnolia.anime.stat;

import android.content.Context;

public abstract class DisorderEvent extends ReportParams {

	public DisorderEvent(Context context) {
		super("android_anime_disorder", context);
	}

}
