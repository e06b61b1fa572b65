package com.mivorio.dev628627.app956934;

final class AudioItemDefaultsTask implements Runnable {
    private final Audio517630 _audio517630;
    
    private final AudioItem _item;

    AudioItemDefaultsTask(Audio517630 audio517630, AudioItem item) {
        _audio517630 = audio517630;
        _item = item;
    }

    @Override
    public final void run() {
        _audio517630.removeDialog(3);
        _audio517630.metadataTask = null;
        _audio517630.pendingInfoItem = null;
        _audio517630.trackInfoTitle = _item.title;
        _audio517630.trackInfoArtist = "";
        _audio517630.trackInfoAlbum = "";
        _audio517630.trackInfoYear = "";
        _audio517630.trackInfoShoutcast = "";
        _audio517630.trackInfoDescription = _item.description;
        _audio517630.trackInfoScrollY = 0;
        _audio517630.showingTrackInfo = true;
        _audio517630.showDialog(2);
    }

}
