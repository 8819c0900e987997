package com.ixlerel.dev500880.app739913;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.ixlerel.dev500880.app739913.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The chosen player type, by enum name; STREAM when none was chosen. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant, for example after a rename.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
