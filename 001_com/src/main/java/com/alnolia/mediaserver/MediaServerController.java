package com.alnolia.mediaserver;

import android.content.Context;
import android.net.Uri;

import com.alnolia.logging.Logger;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.download.TaskUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts and stops the media server, which runs in the app's process: it is connected from start
 * until stop. Playback URIs list the segments in order:
 * segments://play?url=&lt;encoded url&gt;&amp;duration=&lt;ms&gt;&amp;url=...
 */
public class MediaServerController {

    private static final Logger LOG = Logger.getLogger(MediaServerController.class);

    public interface ServiceListener {
        void onPlaylistChanged();

        void onServiceDisconnected();
    }

    public interface ConnectionCallback {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Null before start and after stop. getInstance is unsynchronized, so callers must check it
     * for null.
     */
    private static MediaServerController instance = null;

    public static synchronized void start(Context context, MediaServer.NotificationProvider provider) {
        if (instance == null) {
            // The application context, so the server outlives no activity. A second start is
            // ignored.
            instance = new MediaServerController(new MediaServer(context.getApplicationContext(), provider));
            LOG.debug("media server started.");
        }
    }

    public static synchronized void stop() {
        if (instance != null) {
            // Listeners and callbacks are told of the disconnect while the class lock is held.
            instance.disconnect();
            instance = null;
        }
    }

    public static MediaServerController getInstance() {
        return instance;
    }

    private MediaServer server;
    private final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();
    private final List<ConnectionCallback> callbacks = new CopyOnWriteArrayList<ConnectionCallback>();

    private MediaServerController(MediaServer server) {
        this.server = server;
    }

    /** null once stopped. */
    public MediaServer getMediaServer() {
        return server;
    }

    /** The task manager of the server, null when it is not connected. */
    public ITaskManager getService() {
        return server != null ? server.getService() : null;
    }

    public void addServiceListener(ServiceListener listener) {
        if (!serviceListeners.contains(listener)) {
            serviceListeners.add(listener);
        }
    }

    public void removeServiceListener(ServiceListener listener) {
        serviceListeners.remove(listener);
    }

    public void addCallback(ConnectionCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ConnectionCallback callback) {
        callbacks.remove(callback);
    }

    /** One Uri for the segments in order; durations in milliseconds. */
    public Uri createUri(String[] urls, int[] durations) {
        Uri.Builder builder = new Uri.Builder().scheme("segments").authority("play");
        for (int i = 0; i < urls.length; i++) {
            builder.appendQueryParameter("url", urls[i])
                    .appendQueryParameter("duration", Integer.toString(durations[i]));
        }
        return builder.build();
    }

    /** The Uri of a downloaded task's segments, null when its data holds none. */
    public Uri getPlayUri(TaskInfo task) {
        String query = task.data != null ? TaskUtils.decodeTaskUrls(task.data) : null;
        // A null or empty decoded query gives null rather than a Uri with no segments.
        return query != null && query.length() > 0 ? Uri.parse("segments://play?" + query) : null;
    }

    private void disconnect() {
        server.stop();
        // After this getService returns null. disconnect runs only once, from stop.
        server = null;
        for (ServiceListener l : serviceListeners) {
            l.onServiceDisconnected();
        }
        for (ConnectionCallback c : callbacks) {
            c.onDisconnected();
        }
    }
}
