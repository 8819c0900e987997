package com.ixlerel.dev500880.app739913;

/**
 * How the player gets a track: streamed while it plays, or downloaded first.
 */
public enum PlayerType {
    /**
     * The track is read from its uri while it plays.
     */
    STREAM,
    /**
     * The track is fetched in full before it plays.
     */
    DOWNLOAD
}
