/*
 * Track-info listener that closes the progress dialog, clears the activity's pending metadata
 * lookup and opens the track-info dialog, scrolled to the top. Title and description come from the
 * item, and artist, album and year come from the received info.
 */
package com.mivorio.dev628627.app956934;

final class AudioItemInfoCallback implements TrackInfoListener {

    private final Audio517630 _activity;
    
    private final AudioItem _item;

    AudioItemInfoCallback(Audio517630 activity, AudioItem item) {
        _activity = activity;
        _item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        _activity.removeDialog(Audio517630.DIALOG_PROGRESS);
        _activity.metadataTask = null;
        _activity.pendingInfoItem = null;
        _activity.trackInfoTitle = _item.title;
        
        // A null info still opens the dialog, with artist, album and year left blank; the
        // shoutcast field is always blank here.
        if (info != null) {
            _activity.trackInfoArtist = info.artist;
            _activity.trackInfoAlbum = info.album;
            _activity.trackInfoYear = info.year;
        } else {
            _activity.trackInfoArtist = "";
            _activity.trackInfoAlbum = "";
            _activity.trackInfoYear = "";
        }
            
        
        _activity.trackInfoShoutcast = "";
        _activity.trackInfoDescription = _item.description;
        _activity.trackInfoScrollY = 0;
        _activity.showingTrackInfo = true;
        _activity.showDialog(Audio517630.DIALOG_TRACK_INFO);
    }

}
