/*
 * Stores playback and app preferences in one private SharedPreferences file behind a shared
 * instance. Each public setter writes one key through a put helper that commits at once. Each
 * getter reads its key through a get helper with a fixed default: -1 for ints, an empty string for
 * strings and false for booleans.
 */
package com.alnolia.anime.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PlaybackSettings {
    public static PlaybackSettings getInstance(Context context) {
        // The first caller's context opens the preferences, and contexts passed later are ignored.
        if (instance == null) instance = new PlaybackSettings(context);
        return instance;
    }

    private static PlaybackSettings instance = null;

    public enum DecoderType {
        SOFT,
        HARD
    }

    private SharedPreferences preferences;

    private PlaybackSettings(Context context) {
        preferences = context.getSharedPreferences("kankan_anime_preferences", Context.MODE_PRIVATE);
    }

    private void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private int getInt(String key) {
        // -1 marks an unset int, so getPlayQuality, getDownloadQuality and getVideoDecoder return
        // it until a value is stored.
        return preferences.getInt(key, -1);
    }

    private String getString(String key) {
        return preferences.getString(key, "");
    }

    private boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setPlayQuality(int value) {
        putInt("play_quality", value);
    }

    public void setDownloadQuality(int value) {
        putInt("download_quality", value);
    }

    public int getPlayQuality() {
        return getInt("play_quality");
    }

    public int getDownloadQuality() {
        return getInt("download_quality");
    }

    public void setSkipVersion(String version) {
        putString("skip_version", version);
    }

    public String getSkipVersion() {
        return getString("skip_version");
    }

    public boolean isUseableWhenMobile() {
        return getBoolean("useable_when_mobile_network");
    }

    public void setUseableWhenMobile(boolean value) {
        putBoolean("useable_when_mobile_network", value);
    }

    public void setVideoDecoder(DecoderType decoderType) {
        // Stores the enum ordinal, so SOFT is saved as 0 and HARD as 1. Reordering the enum would
        // change what stored values mean.
        putInt("video_decoder", decoderType.ordinal());
    }

    public int getVideoDecoder() {
        return getInt("video_decoder");
    }

    public boolean isHardDecoder() {
        // An unset decoder reads as -1, so it counts as not hard.
        return getVideoDecoder() == DecoderType.HARD.ordinal();
    }

    public boolean isSkipVersion(String newVersion) {
        // newVersion must not be null, because equals is called on it.
        return newVersion.equals(getSkipVersion());
    }

    public String getVideoStoragePosition() {
        return getString("video_storage_position");
    }

    public void setVideoStoragePosition(String value) {
        putString("video_storage_position", value);
    }

    public void setVideoStoragePositionTitle(String value) {
        putString("video_storage_position_title", value);
    }

    public String getVideoStoragePositionTitle() {
        return getString("video_storage_position_title");
    }

    public void setVersion(String version) {
        putString("version", version);
    }

    public String getVersion() {
        return getString("version");
    }
}
