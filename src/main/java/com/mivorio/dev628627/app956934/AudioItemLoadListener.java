package com.mivorio.dev628627.app956934;

final class AudioItemLoadListener implements RemoteMetadataTask.ResultCallback {

    private final Audio517630 _audio517630;
    
    private final AudioItem _item;

    AudioItemLoadListener(Audio517630 audio517630, AudioItem item) {
        _audio517630 = audio517630;
        _item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        _audio517630.showTrackInfo(_item, result);
    }

    @Override
    public final void onError(final String bad_html, final int error_code) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. All other errors are
        // ignored.
        if (error_code == -3 || error_code == -1) {
            _audio517630.lastBadHtml = bad_html;
        }
    }

}
