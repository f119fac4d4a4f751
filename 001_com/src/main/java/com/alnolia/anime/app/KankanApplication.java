/*
 * Application for the whole process. onCreate publishes it in the static instance, installs
 * CrashHandler, and then starts the app's services in a fixed order. onTerminate stops them and
 * kills the process. The image cache is created on first request, and only its memory part is
 * cleared on low memory. The download engine is started with the paths of existing download
 * entries and the configured storage path.
 */
package com.alnolia.anime.app;

import android.app.Application;
import android.text.TextUtils;

import com.alnolia.logging.Logger;
import com.alnolia.anime.download.DownloadManager2;
import com.alnolia.anime.database.DatabaseHelper;
import com.alnolia.anime.image.ImageCache;
import com.alnolia.anime.local.LocalTaskManager;
import com.alnolia.anime.module.ModuleUpdater;
import com.alnolia.anime.module.ParserModule;
import com.alnolia.anime.player.PlayerManager;
import com.alnolia.anime.redirect.RedirectServer;
import com.alnolia.anime.stat.Reporter;
import com.alnolia.anime.stat.StartEvent;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.MovieUpdateCache;
import com.alnolia.anime.support.NetworkStateManager;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.media.Media;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.mediaserver.downloadengine.StorageStats;

import java.util.ArrayList;
import java.util.List;

public class KankanApplication extends Application {

  /**
   * Assigned first thing in onCreate; getTaskUrls, getDownloadPath and DownloadNotifier read it,
   * so they work only after that point.
   */
  public static KankanApplication instance;
  private ImageCache imageCache;
  public boolean localPortPending = true;
  private static final Logger LOG = Logger.getLogger(KankanApplication.class);
  public boolean inChina;
  public boolean isMeizu;
  public String userId;

  public ImageCache getImageCache() {
    // Created on first call, so onLowMemory finds null and skips clearing until something has
    // asked for the cache.
    if (this.imageCache == null) {
      this.imageCache =
          ImageCache.create(getApplicationContext(), "Images", 4);
    }
    return imageCache;
  }

  public void setUserId(String id) {
    this.userId = id;
  }

  public String getAppUserId() {
    return userId;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    KankanApplication.instance = this;
    LOG.debug("onCreate.");
    // Installed before any service starts, so crashes during startup reach it. It is built on the
    // thread running onCreate, which becomes the thread it later calls onTerminate on.
    Thread.setDefaultUncaughtExceptionHandler(
        new CrashHandler(this));
    // A loaded parser module is deleted when the version changed, before ModuleUpdater checks for
    // updates.
    if (AppUtils.checkVersionChanged(this)) {
      ParserModule.deleteLoadedModule();
    }
    ModuleUpdater.checkForUpdate();
    NetworkStateManager.init(this);
    DatabaseHelper.init(getApplicationContext());
    Reporter.start();
    RedirectServer.start();
    DownloadEngine.initialize(this, null, getTaskUrls(),
        getDownloadPath());
    // Started after DownloadEngine.initialize, with DownloadNotifier supplying its download
    // notifications.
    MediaServerController.start(this, new DownloadNotifier());

    // checkVersionChanged answers the same for the whole process, so this matches the check above.
    if (AppUtils.checkVersionChanged(this)) {
      Reporter.getInstance().report(new StartEvent(this));
    }
    isMeizu = AppUtils.hasSmartBar();
    PlayerManager.init();
    DownloadManager2.getInstance().start();
    Media.init(this);
  }

  @Override
  public void onLowMemory() {
    if (this.imageCache != null) {
      this.imageCache.clearMemoryCache();
    }
    super.onLowMemory();
  }

  @Override
  public void onTerminate() {
    // Download manager and player stop before the media server and engine, and the database shuts
    // down after Reporter.
    super.onTerminate();
    LOG.debug("onTerminate.");
    DownloadManager2.getInstance().stop();
    PlayerManager.release();
    MediaServerController.stop();
    DownloadEngine.shutdown();
    RedirectServer.stop();
    Reporter.stop();
    DatabaseHelper.shutdown();
    NetworkStateManager.release();
    LocalTaskManager.reset();
    MovieUpdateCache.release();
    AppSession.getInstance().release();
    // The process is killed here, so nothing runs in this process after onTerminate.
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  private List<String> getTaskUrls() {
    List<StorageStats> list = AppUtils.getDownloadEntries(instance);
    // No download entries give an empty list, not null.
    List<String> urls = new ArrayList<String>(list.size());
    for (StorageStats stats : list) {
      urls.add(stats.path);
    }
    return urls;
  }

  private String getDownloadPath() {
    String path =
        PlaybackSettings.getInstance(instance).getVideoStoragePosition();
    // An unset or empty storage position is passed on to DownloadEngine.initialize as null.
    if (TextUtils.isEmpty(path)) {
      path = null;
    }
    return path;
  }
}
