/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written for
 * this project: that library is served by no package registry, so only the members the app
 * calls are given here. Nothing is played; the player records the video it is asked to play.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Support fragment holding a player; usable from a layout's &lt;fragment&gt; tag. Its view is a
 * black panel that shows the id of the loaded video instead of playing it.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView videoView;
    private Player player;

    public YouTubePlayerSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(inflater.getContext());
        videoView.setBackgroundColor(Color.BLACK);
        videoView.setTextColor(Color.WHITE);
        videoView.setGravity(Gravity.CENTER);
        if (player != null && player.videoId != null) {
            videoView.setText(player.videoId);
        }
        return videoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        videoView = null;
    }

    /**
     * Reports success at once with this fragment's player; wasRestored is true when the player
     * was already initialized before.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        boolean wasRestored = player != null;
        if (player == null) {
            player = new Player();
        }
        listener.onInitializationSuccess(this, player, wasRestored);
    }

    /**
     * Records the video it is asked to load and shows its id.
     */
    private class Player implements YouTubePlayer {

        String videoId;

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            // never goes full screen, so the listener is never called
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            if (videoView != null) {
                videoView.setText(videoId);
            }
        }

        @Override
        public void play() {
            // nothing is played
        }
    }
}
