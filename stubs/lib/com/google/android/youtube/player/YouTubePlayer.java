/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written for
 * this project: that library is served by no package registry, so only the members the app
 * calls are given here. Nothing is played; the player records the video it is asked to play.
 */
package com.google.android.youtube.player;

/**
 * The player handed to OnInitializedListener once initialization succeeds.
 */
public interface YouTubePlayer {

    void setOnFullscreenListener(OnFullscreenListener listener);

    /**
     * Loads the video with the given id (the "v" parameter of a watch URL).
     */
    void loadVideo(String videoId);

    void play();

    /**
     * Something that can initialize a player, e.g. YouTubePlayerSupportFragment.
     */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }
}
