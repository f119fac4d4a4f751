package com.alnolia.anime.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Device-specific utilities that mask underlying implementation differences
 * across Android versions.
 */
public class DeviceUtils {

  /**
   * Disables HTTP keep-alive when running on a legacy SDK. No-op if called
   * on froyo or later.
   */
  public static void disableKeepAlive() {
    if (isLegacySdk()) {
      System.setProperty("http.keepAlive", "false");
    }
  }

  /**
   * Row bytes times height gives the pixel buffer size, for example 400 bytes per row and 300 rows
   * make 120000 bytes.
   */
  public static int getBitmapByteCount(Bitmap bitmap) {
    return bitmap.getRowBytes() * bitmap.getHeight();
  }

  public static boolean isCacheSupported() {
    return true;
  }

  public static File getDiskCacheDir(Context context) {
    File cacheDir = null;
    // Before Froyo there is no getExternalCacheDir, so the same path is built by hand under
    // external storage.
    if (isFroyoOrLater()) {
      cacheDir = context.getExternalCacheDir();
    } else {
      final String cache = "/Android/data/" + context.getPackageName()
          + "/cache/";
      cacheDir = new File(Environment.getExternalStorageDirectory().getPath()
          + cache);
    }
    // May be null when external storage is unavailable.
    return cacheDir;
  }

  /**
   * Check how much usable space is available at a given path.
   * 
   * @param path The path to check
   * @return The space available in bytes
   */
  public static long getAvailableBytes(File path) {
    final StatFs stats = new StatFs(path.getPath());
    // Both operands are widened to long before multiplying, so large volumes do not overflow int.
    return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
  }

  public static boolean isLegacySdk() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
  }

  public static boolean isFroyoOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
  }
}
