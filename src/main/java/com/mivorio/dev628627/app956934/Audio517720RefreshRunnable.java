package com.mivorio.dev628627.app956934;

final class Audio517720RefreshRunnable implements Runnable {
    final Audio517720 audio;
    final AudioItem item;

    Audio517720RefreshRunnable(final Audio517720 activity, final AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    /**
     * This is the path with no track info: only the title and description are filled in, and
     * the other fields are blank before dialog 2 opens.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoYear = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
