package com.mivorio.dev628627.app956934;

/**
 * TrackInfoListener that presents the information retrieved.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio517707 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio517707 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // All fields are set before showDialog, so the dialog is built from this track's values.
        owner.removeDialog(3);
        owner.metadataTask = null; owner.trackInfoItem = null;
        owner.trackTitle = item.title;
        owner.trackDescription = item.description;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
