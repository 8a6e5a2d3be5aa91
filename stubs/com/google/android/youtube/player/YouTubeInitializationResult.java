package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served): why a
 * player could not start. The stand-in player always starts, so it reports none.
 */
public enum YouTubeInitializationResult {
}
