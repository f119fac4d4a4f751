package com.alnolia.anime.player;

/**
 * Told by the media controller before it reloads the current item (a quality or decoder
 * change), so the screen can close the current view session first.
 */
public interface PrepareListener {
    /**
     * Both player callbacks implement this by ending their view session.
     */
    void onReload();
}
