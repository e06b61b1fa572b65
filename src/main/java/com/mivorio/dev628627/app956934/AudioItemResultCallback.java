package com.mivorio.dev628627.app956934;

final class AudioItemResultCallback implements RemoteMetadataTask.ResultCallback {
    final Audio517723 activity;
    final AudioItem audioItem;

    AudioItemResultCallback(Audio517723 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        activity.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 store the failing URL. Every other code is dropped.
        if(code == -3 || code == -1)
            activity.lastBadUrl = url;
    }
}
