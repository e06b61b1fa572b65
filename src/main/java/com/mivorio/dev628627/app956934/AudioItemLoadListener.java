package com.mivorio.dev628627.app956934;

final class AudioItemLoadListener implements RemoteMetadataTask.ResultCallback {

    private final Audio517630 _activity;
    
    private final AudioItem _item;

    AudioItemLoadListener(Audio517630 activity, AudioItem item) {
        _activity = activity;
        _item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        _activity.showTrackInfo(_item, result);
    }

    @Override
    public final void onError(final String url, final int error_code) {
        // Only error codes -3 and -1 keep the stream url in lastBadUrl. All other errors are
        // ignored.
        if (error_code == -3 || error_code == -1) {
            _activity.lastBadUrl = url;
        }
    }

}
