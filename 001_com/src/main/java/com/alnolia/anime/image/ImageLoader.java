package com.alnolia.anime.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alnolia.anime.data.URLLoader;
import com.alnolia.logging.Logger;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in ImageViews: from the memory cache at once, else from the disk cache
 * or the network in the background. Each view is tagged with the URL it last asked for, so a
 * recycled row that was given another URL meanwhile keeps its own image.
 */
public class ImageLoader {
    private static final Logger LOG = Logger.getLogger(ImageLoader.class);
    /**
     * One pool of three threads serves every loader. Further requests queue behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final ImageCache cache;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean forceReload;

    public ImageLoader(ImageCache cache) {
        this.cache = cache;
    }

    /**
     * While set, images are fetched again from the network instead of read from the caches.
     */
    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public void displayImage(final String url, final ImageView view) {
        // The tag is set before any early return, even for an empty URL, so a pending load for the
        // view's previous URL no longer matches it.
        view.setTag(url);
        if (TextUtils.isEmpty(url)) {
            view.setImageDrawable(null);
            return;
        }
        // The flag is read once, so the memory and disk checks of this request agree even if it
        // changes meanwhile.
        final boolean force = forceReload;
        Bitmap bitmap = force ? null : cache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        // Cleared so a recycled view does not show its previous row's image while loading.
        view.setImageDrawable(null);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = load(url, force);
                // A failed load leaves the view blank. Nothing retries it.
                if (loaded == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // setTag and this check both run on the main thread, so the comparison
                        // sees the latest request.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url, boolean force) {
        Bitmap bitmap = force ? null : cache.getBitmapFromDiskCache(url);
        if (bitmap != null) {
            return bitmap;
        }
        InputStream is = URLLoader.getStreamFromUrl(url, null);
        if (is == null) {
            return null;
        }
        try {
            // The whole response is read into memory. Bytes that do not decode give null, and
            // nothing is cached.
            return cache.addBitmapToCache(url, IOUtils.toByteArray(is));
        } catch (IOException e) {
            LOG.info("image load failed. url={} err={}", url, e.toString());
            return null;
        } finally {
            // Closed on every path, including after a failed read.
            IOUtils.closeQuietly(is);
        }
    }
}
