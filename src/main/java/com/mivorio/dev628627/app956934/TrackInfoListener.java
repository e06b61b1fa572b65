package com.mivorio.dev628627.app956934;

/**
 * Receives the tags read by a metadata task, on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
