package com.mivorio.dev628627.app956934;

/**
 * Controls of the active player.
 */
public interface PlaybackControls {
    enum Action {SEEK_TO}

    boolean isActionSupported(Action action);

    void seekTo(int milliseconds);
}
