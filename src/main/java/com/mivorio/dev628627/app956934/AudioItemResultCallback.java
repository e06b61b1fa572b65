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
    public final void onResult(ShoutcastInfo audioResult)
    {
        activity.showTrackInfo(audioItem, audioResult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the failing URL. Every other code is dropped.
        if(i == -3 || i == -1)
            activity.lastHtml = s;
    }
}
