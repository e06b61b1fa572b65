package com.mivorio.dev628627.app956934;

import android.content.Context;

/**
 * Playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The only player type there is. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
