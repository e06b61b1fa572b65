/*
 * Runnable that closes the progress dialog and clears the activity's pending metadata lookup. It
 * then fills the track-info fields from the item's title and description, blanks the artist,
 * album, year and shoutcast fields, and opens the track-info dialog scrolled to the top.
 */
package com.mivorio.dev628627.app956934;

final class AudioItemDefaultsTask implements Runnable {
    private final Audio517630 _activity;
    
    private final AudioItem _item;

    AudioItemDefaultsTask(Audio517630 activity, AudioItem item) {
        _activity = activity;
        _item = item;
    }

    @Override
    public final void run() {
        _activity.removeDialog(Audio517630.DIALOG_PROGRESS);
        _activity.metadataTask = null;
        _activity.pendingInfoItem = null;
        _activity.trackInfoTitle = _item.title;
        _activity.trackInfoArtist = "";
        _activity.trackInfoAlbum = "";
        _activity.trackInfoYear = "";
        _activity.trackInfoShoutcast = "";
        _activity.trackInfoDescription = _item.description;
        _activity.trackInfoScrollY = 0;
        _activity.showingTrackInfo = true;
        _activity.showDialog(Audio517630.DIALOG_TRACK_INFO);
    }

}
