package com.alnolia.anime.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.alnolia.anime.parser.util.Md5;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Bitmaps by URL: a memory cache of 1/memoryDivisor of the heap in front of a disk cache that
 * keeps the downloaded bytes, one file per URL.
 */
public class ImageCache {
    // The disk cache is used only while the volume has this much room left.
    private static final long DISK_RESERVE = 10 * 1024 * 1024;

    /**
     * Keyed by URL. sizeOf below makes the limit a byte count, not an entry count, and it must
     * return the same value for a bitmap for as long as it is cached.
     */
    private final LruCache<String, Bitmap> memoryCache;
    private final File diskDir;

    private ImageCache(int memoryBytes, File diskDir) {
        this.memoryCache = new LruCache<String, Bitmap>(memoryBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return DeviceUtils.getBitmapByteCount(bitmap);
            }
        };
        this.diskDir = diskDir;
    }

    /**
     * The disk cache goes in dirName under the external cache dir, or the internal one when there
     * is no external storage.
     */
    public static ImageCache create(Context context, String dirName, int memoryDivisor) {
        File root = DeviceUtils.getDiskCacheDir(context);
        if (root == null) {
            root = context.getCacheDir();
        }
        File dir = new File(root, dirName);
        // The result is ignored. If the directory cannot be made, addBitmapToCache skips disk
        // writes, because isDirectory stays false.
        dir.mkdirs();
        // For example, a 256 MB heap with memoryDivisor 8 gives 32 MB. A divisor of 0 throws
        // ArithmeticException.
        long memoryBytes = Runtime.getRuntime().maxMemory() / memoryDivisor;
        // LruCache takes an int, so a larger budget is clamped to Integer.MAX_VALUE.
        return new ImageCache((int) Math.min(memoryBytes, Integer.MAX_VALUE), dir);
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return memoryCache.get(url);
    }

    /**
     * Reads and decodes the stored bytes, and puts the bitmap in memory; null when not stored.
     */
    public Bitmap getBitmapFromDiskCache(String url) {
        File file = fileOf(url);
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * Decodes the downloaded bytes and keeps them in both caches; null when they are no image.
     */
    public Bitmap addBitmapToCache(String url, byte[] data) {
        // data must not be null, since its length is read here.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        // The memory cache is filled whether or not the disk write happens below.
        memoryCache.put(url, bitmap);
        if (diskDir.isDirectory() && DeviceUtils.getAvailableBytes(diskDir) > DISK_RESERVE) {
            try {
                FileUtils.writeByteArrayToFile(fileOf(url), data);
            } catch (IOException e) {
                // A failed write can leave a partial file, so it is removed rather than decoded
                // later.
                fileOf(url).delete();
            }
        }
        return bitmap;
    }

    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    private File fileOf(String url) {
        // The same URL always maps to the same file name, so a second download of it overwrites
        // the first.
        return new File(diskDir, Md5.md5(url));
    }
}
