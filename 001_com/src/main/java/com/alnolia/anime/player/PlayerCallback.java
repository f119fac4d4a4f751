package com.alnolia.anime.player;

/**
 * The local player's view session end. A reload by the controller ends the session too.
 */
public interface PlayerCallback extends PrepareListener {
    void onVideoEnded();

    @Override
    default void onReload() {
        // An implementer that overrides onReload no longer ends the session on reload.
        onVideoEnded();
    }
}
