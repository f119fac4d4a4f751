package com.alnolia.anime.player;

/**
 * The online player's view session end. A reload by the controller ends the session too.
 */
public interface VideoEndListener extends PrepareListener {
    void onVideoEnd();

    @Override
    default void onReload() {
        // A reload ends the session unless an implementer overrides onReload.
        onVideoEnd();
    }
}
