package com.mivorio.dev628627.app956934;

final class AudioItemInfoCallback implements TrackInfoListener {

    private final Audio517630 _audio517630;
    
    private final AudioItem _item;

    AudioItemInfoCallback(Audio517630 audio517630, AudioItem item) {
        _audio517630 = audio517630;
        _item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        _audio517630.removeDialog(3);
        _audio517630.metadataTask = null;
        _audio517630.pendingInfoItem = null;
        _audio517630.trackInfoTitle = _item.title;
        
        // With no info, artist, album and year become empty strings rather than null. Shoutcast is
        // always cleared, and title and description always come from the item.
        if (info != null) {
            _audio517630.trackInfoArtist = info.artist;
            _audio517630.trackInfoAlbum = info.album;
            _audio517630.trackInfoYear = info.year;
        } else {
            _audio517630.trackInfoArtist = "";
            _audio517630.trackInfoAlbum = "";
            _audio517630.trackInfoYear = "";
        }
            
        
        _audio517630.trackInfoShoutcast = "";
        _audio517630.trackInfoDescription = _item.description;
        _audio517630.trackInfoScrollY = 0;
        _audio517630.showingTrackInfo = true;
        _audio517630.showDialog(2);
    }

}
