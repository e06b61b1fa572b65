package com.mivorio.dev628627.app956934;

import android.net.Uri;

import java.io.IOException;

/**
 * Reads the station status of a SHOUTcast stream from /7.html on its server.
 */
public class RemoteMetadataTask extends MetadataTaskBase<String, ShoutcastInfo> {
    public interface ResultCallback {
        void onResult(ShoutcastInfo info);

        /** code -1: the status page could not be read; -3: it is not a status line. */
        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String streamUrl;
    private int errorCode;

    public RemoteMetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        streamUrl = params[0];
        Uri stream = Uri.parse(streamUrl);
        String statusUrl = stream.getScheme() + "://" + stream.getHost()
                + (stream.getPort() >= 0 ? ":" + stream.getPort() : "") + "/7.html";
        try {
            ShoutcastInfo info = ShoutcastInfo.parse(HttpDownloader.readText(statusUrl));
            if (info == null) errorCode = -3;
            return info;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
    }

    /** An error is followed by onResult(ShoutcastInfo.empty()), so the caller always gets a result. */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(streamUrl, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onResult(info);
    }
}
