package com.alnolia.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Stand-in for the native player (libmediaplayer_jni renderer). It renders nothing: it reads the
 * segments and durations back from the play Uri (segments://play?url=..&duration=..), prepares
 * by requesting the first segment on a background thread, and moves its position with
 * SystemClock.uptimeMillis while started. It keeps no data, so the first start and every seek
 * after it fill the buffer: info 701 now, 702 BUFFERING_MILLIS later on that clock (the position
 * moves on meanwhile). Callbacks arrive on the main looper.
 */
public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    /** Same codes as android.media.MediaPlayer. */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    /** Info codes of a buffering start, whose extra is its type, and of its end. */
    private static final int INFO_BUFFERING_START = 701;
    private static final int INFO_BUFFERING_END = 702;
    /** Info code of the buffering type; extra BUFFERING_FIRST is the first buffering. */
    private static final int INFO_BUFFERING_TYPE = 1002;
    private static final int BUFFERING_FIRST = 0;
    /** The type of a buffering after a seek (2 is a stall in playback, which this never has). */
    private static final int BUFFERING_SEEK = 1;
    private static final int BUFFERING_MILLIS = 500;

    private static final int IDLE = 0;
    private static final int INITIALIZED = 1;
    private static final int PREPARING = 2;
    private static final int PREPARED = 3;
    private static final int STARTED = 4;
    private static final int PAUSED = 5;
    private static final int COMPLETED = 6;
    private static final int STOPPED = 7;
    private static final int ERROR = -1;
    private static final int END = -2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completionRunnable = new Runnable() {
        @Override
        public void run() {
            complete();
        }
    };
    private final Runnable bufferedRunnable = new Runnable() {
        @Override
        public void run() {
            if (onInfoListener != null) {
                onInfoListener.onInfo(MediaPlayer.this, INFO_BUFFERING_END, 0);
            }
        }
    };

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    private int state = IDLE;
    /** Bumped by reset/release so a prepare still running in the background is dropped. */
    private int generation;
    private String[] urls;
    private int duration;
    private int position;
    private long startedAt;
    private boolean hardwareDecoder;
    /** Set by prepare; the first start after it reports the end of the first buffering. */
    private boolean firstStart;

    public void setDataSource(Context context, Uri uri) throws IOException {
        if (state != IDLE) {
            throw new IllegalStateException("setDataSource in state " + state);
        }
        List<String> urlList = uri.getQueryParameters("url");
        List<String> durationList = uri.getQueryParameters("duration");
        if (!"segments".equals(uri.getScheme()) || urlList.isEmpty()
                || urlList.size() != durationList.size()) {
            throw new IOException("no segments in " + uri);
        }
        urls = urlList.toArray(new String[0]);
        duration = 0;
        for (String segmentDuration : durationList) {
            try {
                duration += Integer.parseInt(segmentDuration);
            } catch (NumberFormatException e) {
                throw new IOException("bad duration in " + uri);
            }
        }
        state = INITIALIZED;
    }

    public void setDisplay(SurfaceHolder holder) {
        // renders nothing, so the surface is not kept
    }

    public void prepareAsync() {
        if (state != INITIALIZED && state != STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        state = PREPARING;
        final int gen = generation;
        final String first = urls[0];
        new Thread("MediaPlayer-prepare") {
            @Override
            public void run() {
                final int status = probe(first);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation || state != PREPARING) {
                            return;
                        }
                        if (status == HttpURLConnection.HTTP_OK) {
                            state = PREPARED;
                            position = 0;
                            firstStart = true;
                            if (onPreparedListener != null) {
                                onPreparedListener.onPrepared(MediaPlayer.this);
                            }
                        } else {
                            fail(MEDIA_ERROR_UNKNOWN, status < 0 ? MEDIA_ERROR_IO : status);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * @return the HTTP status of the segment (200 for a readable non-HTTP URL), -1 when it
     *         cannot be reached
     */
    private static int probe(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                try {
                    return http.getResponseCode();
                } finally {
                    http.disconnect();
                }
            }
            connection.getInputStream().close();
            return HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return -1;
        }
    }

    private void fail(int what, int extra) {
        handler.removeCallbacks(completionRunnable);
        state = ERROR;
        boolean handled = onErrorListener != null && onErrorListener.onError(this, what, extra);
        // As in android.media.MediaPlayer, an unhandled error ends in onCompletion.
        if (!handled && onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    public void start() {
        if (state != PREPARED && state != PAUSED && state != COMPLETED && state != STARTED) {
            throw new IllegalStateException("start in state " + state);
        }
        if (state == STARTED) {
            return;
        }
        if (state == COMPLETED) {
            position = 0;
        }
        state = STARTED;
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
        if (firstStart) {
            firstStart = false;
            buffer(BUFFERING_FIRST);
            postInfo(INFO_BUFFERING_TYPE, BUFFERING_FIRST);
        }
    }

    /** Reports a buffering start of the given type now and its end BUFFERING_MILLIS later. */
    private void buffer(int type) {
        postInfo(INFO_BUFFERING_START, type);
        handler.removeCallbacks(bufferedRunnable);
        handler.postAtTime(bufferedRunnable, SystemClock.uptimeMillis() + BUFFERING_MILLIS);
    }

    private void postInfo(final int what, final int extra) {
        final int gen = generation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gen == generation && onInfoListener != null) {
                    onInfoListener.onInfo(MediaPlayer.this, what, extra);
                }
            }
        });
    }

    public void pause() {
        if (state == STARTED) {
            position = getCurrentPosition();
            handler.removeCallbacks(completionRunnable);
            state = PAUSED;
        } else if (state != PAUSED && state != COMPLETED) {
            throw new IllegalStateException("pause in state " + state);
        }
    }

    public void stop() {
        if (state == STARTED) {
            position = getCurrentPosition();
        }
        handler.removeCallbacks(completionRunnable);
        handler.removeCallbacks(bufferedRunnable);
        state = STOPPED;
    }

    public void seekTo(int msec) {
        if (state != PREPARED && state != STARTED && state != PAUSED && state != COMPLETED) {
            throw new IllegalStateException("seekTo in state " + state);
        }
        position = Math.max(0, Math.min(msec, duration));
        // before the first start, that start fills the buffer
        if (!firstStart) {
            buffer(BUFFERING_SEEK);
        }
        if (state == STARTED) {
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        } else if (state == COMPLETED) {
            state = PAUSED;
        }
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completionRunnable);
        handler.postAtTime(completionRunnable, startedAt + (duration - position));
    }

    private void complete() {
        if (state != STARTED) {
            return;
        }
        position = duration;
        state = COMPLETED;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    public boolean isPlaying() {
        return state == STARTED;
    }

    public int getCurrentPosition() {
        if (state == STARTED) {
            long now = SystemClock.uptimeMillis();
            return (int) Math.min(duration, position + (now - startedAt));
        }
        return position;
    }

    public int getDuration() {
        if (state == PREPARED || state == STARTED || state == PAUSED || state == COMPLETED
                || state == STOPPED) {
            return duration;
        }
        return -1;
    }

    public void reset() {
        generation++;
        handler.removeCallbacks(completionRunnable);
        handler.removeCallbacks(bufferedRunnable);
        state = IDLE;
        urls = null;
        duration = 0;
        position = 0;
    }

    public void release() {
        reset();
        state = END;
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    public void enableVideoHardwareDecoder(boolean enable) {
        hardwareDecoder = enable;
    }

    /** Whether the hardware decoder is in use, as last set by enableVideoHardwareDecoder. */
    public boolean isVideoHardwareDecoderEnabled() {
        return hardwareDecoder;
    }

    /** The hardware decoder is there when Media.init loaded it. */
    public boolean isVideoHardwareDecoderSupported() {
        return DecoderSupport.isHardDecodeSupported();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
