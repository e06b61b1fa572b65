/*
 * Routes a remote metadata request's outcome back to the activity for one item. A result goes to
 * showTrackInfo, and error statuses -3 and -1 store the URL in lastBadUrl.
 */
package com.mivorio.dev628627.app956934;

final class Audio517720ResultCallback implements RemoteMetadataTask.ResultCallback {
    final Audio517720 audio;
    final AudioItem item;

    Audio517720ResultCallback(final Audio517720 activity, final AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onError(final String url, final int status) {
        switch(status) {
            // Any other status returns with lastBadUrl left unchanged.
            default:
                return;

            case -3:
            case -1:
                audio.lastBadUrl = url;
                return;
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        // The result is forwarded together with the item this callback was created for.
        audio.showTrackInfo(item, result);
    }
}
