/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written for
 * this project: that library is served by no package registry, so only the members the app
 * calls are given here. Nothing is played; the player records the video it is asked to play.
 */
package com.google.android.youtube.player;

/**
 * Why a player could not be initialized. This stand-in always initializes, so it reports no
 * failure and lists no results.
 */
public enum YouTubeInitializationResult {
}
