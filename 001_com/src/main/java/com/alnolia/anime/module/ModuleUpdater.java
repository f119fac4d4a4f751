package com.alnolia.anime.module;

import com.alnolia.logging.Logger;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.Module;
import com.alnolia.anime.support.AppUtils;

/**
 * Asks the server, in the background, whether a newer parser module than the installed one is
 * out. The parser is built in, so a newer one only comes with an update of the app.
 */
public class ModuleUpdater {

	private static final Logger LOG = Logger.getLogger(ModuleUpdater.class);

	public static void checkForUpdate() {
		// Read on the calling thread. Each call starts its own thread, and repeated calls are not
		// merged.
		final String channel = AppUtils.getUmengChannel(KankanApplication.instance);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Module module = DataProxy.getInstance().getModuleInfo(
						AppUtils.getVersionName(KankanApplication.instance),
						ParserModule.getInstalledVersion(), ParserModule.NAME, channel);
				// A null reply also takes the else branch and is logged as "info=null". Either way
				// this only logs; nothing is downloaded.
				if (module != null && module.update) {
					LOG.info("parser module {} is out; it comes with the next app update. url={}",
							module.version, module.url);
				} else {
					LOG.debug("parser module is up to date. info={}", module);
				}
			}
		}, "ModuleUpdater").start();
	}
}
