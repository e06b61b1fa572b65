/*
 * Reads the title, artist, album and year tags of a packaged asset on a background thread. The
 * result goes to the listener on the main thread.
 */
package com.mivorio.dev628627.app956934;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a packaged asset; a failure gives TrackInfo.empty().
 */
public class LocalMetadataTask extends MetadataTaskBase<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public LocalMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to the asset's own bytes within the
            // package file.
            retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            release(retriever);
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
