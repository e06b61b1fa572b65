/*
 * Tags are read on the task's background thread through MediaMetadataRetriever, and onPostExecute
 * passes the result to the listener given at construction.
 */
package com.mivorio.dev628627.app956934;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file path or an http(s) URL; a failure gives TrackInfo.empty().
 */
public class StreamMetadataTask extends MetadataTaskBase<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https URLs use the overload that takes a header map, here empty; any other
            // string is treated as a local path.
            if (params[0].startsWith("http://") || params[0].startsWith("https://")) {
                retriever.setDataSource(params[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(params[0]);
            }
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
