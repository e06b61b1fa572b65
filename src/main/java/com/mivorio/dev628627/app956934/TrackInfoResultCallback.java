package com.mivorio.dev628627.app956934;

/**
 * Callback class for when track info results are available.
 */
final class TrackInfoResultCallback implements RemoteMetadataTask.ResultCallback {

    final Audio517707 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio517707 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Nothing is shown on error; at most the url is kept on the activity.
     */
    @Override
    public final void onError(String url, int responseCode) {
        // Only these two error codes keep the url.
        if (responseCode == -3 ||
            responseCode == -1) {
            // Any other code discards the url.
            owner.lastBadUrl = url;
        }
    }
}
