/*
 * Logs an uncaught throwable and each of its causes, writes the stack traces to crash/crash.log
 * under the external cache directory, then calls the application's onTerminate. onTerminate always
 * runs on the thread that built the handler: it runs directly when the crash is on that thread,
 * and is otherwise posted there through a Handler.
 */
package com.alnolia.anime.app;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;

import com.alnolia.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  private final Application application;
  private Handler handler;
  private Thread mainThread;
  private static final Logger LOG = Logger
      .getLogger(CrashHandler.class);

  public CrashHandler(Application application) {
    this.application = application;
    // The Handler binds to the constructing thread's Looper and mainThread records that same
    // thread, so both must be created on one thread for the posted onTerminate to land on it.
    this.handler = new Handler();
    this.mainThread = Thread.currentThread();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    LOG.debug(ex);
    Throwable innerEx = ex.getCause();
    while (innerEx != null) {
      LOG.debug(innerEx);
      innerEx = innerEx.getCause();
    }
    saveCrashLog(ex);

    // A crash on any other thread posts onTerminate to the constructing thread's queue instead of
    // running it here.
    if (Thread.currentThread() != mainThread) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          application.onTerminate();
        }
      });
    } else {
      application.onTerminate();
    }
  }

  private void saveCrashLog(Throwable ex) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ex.printStackTrace(pw);
    Throwable innerEx = ex.getCause();
    // After the full trace, each cause's trace is written again on its own, one per level of the
    // chain.
    while (innerEx != null) {
      innerEx.printStackTrace(pw);
      innerEx = innerEx.getCause();
    }
    String crashInfo = sw.toString();
    pw.close();

    try {
      String crashDirPath = "crash";
      String fileName = "crash.log";
      // If storage is not mounted or the cache directory is null, nothing is written and no error
      // is logged.
      if (Environment.getExternalStorageState().equals(
          android.os.Environment.MEDIA_MOUNTED)) {
        File cacheDir =
            application.getApplicationContext().getExternalCacheDir();
        if (cacheDir != null) {
          File crashDir = FileUtils.getFile(cacheDir, crashDirPath);
          crashDir.mkdirs();
          // writeStringToFile replaces any earlier file, so only the latest crash is kept.
          FileUtils.writeStringToFile(
              FileUtils.getFile(crashDir, fileName), crashInfo);
        }
      }
    } catch (IOException e) {
      LOG.error(e);
    }
  }
}
