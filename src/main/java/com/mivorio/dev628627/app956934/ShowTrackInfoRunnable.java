/*
 * Fills the owner's track-info fields from the item's title and description only, blanking artist,
 * album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev628627.app956934;

/**
 * Callback used to show track information.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio517707 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio517707 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both are cleared before the dialog is shown.
        owner.metadataTask = null; owner.trackInfoItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Zero makes the shown info start at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
