/*
 * Keeps MovieUpdateItem objects by integer id in one shared LRU cache that empties itself every
 * hour. A handler on the thread that first calls getInstance reschedules message 1 after each
 * clear. release stops that cycle and drops the instance, so the next getInstance builds a fresh
 * cache.
 */
package com.alnolia.anime.support;

import android.os.Handler;
import android.os.Message;
import android.util.LruCache;

import com.alnolia.anime.data.MovieUpdateItem;

import java.lang.ref.WeakReference;

public class MovieUpdateCache {
    private static MovieUpdateCache instance;

    /**
     * Holds at most 512 entries, because the default LruCache sizing counts each entry as one.
     * When full, the least recently used entry is evicted first.
     */
    private LruCache<Integer, MovieUpdateItem> cache = new LruCache<Integer, MovieUpdateItem>(512);
    private Handler cleanupHandler;

    public static MovieUpdateCache getInstance() {
        if (instance == null) {
            instance = new MovieUpdateCache();
        }

        return instance;
    }

    private MovieUpdateCache() {
        // new Handler() binds to the calling thread's Looper, so the first getInstance must run on
        // a thread that has one.
        cleanupHandler = new CacheCleanupHandler(this);
        cleanupHandler.post(new Runnable() {
            @Override
            public void run() {
                // message 1 clears the cache once an hour
                cleanupHandler.sendEmptyMessageDelayed(1, 60 * 60 * 1000);
            }
        });
    }

    public void put(int uid, MovieUpdateItem item) {
        // The first item stored for an id wins, and later puts for that id are ignored until it is
        // evicted or cleared. The get call also marks the entry as recently used.
        if (get(uid) == null) {
            cache.put(uid, item);
        }
    }

    public MovieUpdateItem get(int uid) {
        return cache.get(uid);
    }

    public void clear() {
        if (cache.size() > 0) {
            cache.evictAll();
        }
    }

    private void releaseHandler() {
        if (cleanupHandler != null) {
            cleanupHandler.removeCallbacksAndMessages(null);
            cleanupHandler = null;
        }
    }

    public static void release() {
        if (instance != null) {
            instance.clear();
            instance.releaseHandler();
            instance = null;
        }
    }

    private static class CacheCleanupHandler extends Handler {
        /**
         * Held weakly, so queued messages reach the cache only through this reference and do not
         * keep it strongly reachable.
         */
        private WeakReference<MovieUpdateCache> owner;

        public CacheCleanupHandler(MovieUpdateCache cache) {
            this.owner = new WeakReference<MovieUpdateCache>(cache);
        }

        @Override
        public void handleMessage(Message msg) {
            int event = msg.what;
            MovieUpdateCache cache = owner.get();
            if (cache != null) {
                switch (event) {
                    case 1:
                        cache.clear();
                        cache.cleanupHandler.sendEmptyMessageDelayed(1, 60 * 60 * 1000);
                        break;
                }
            }
        }
    }
}
