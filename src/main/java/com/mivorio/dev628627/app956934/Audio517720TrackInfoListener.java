/*
 * Fills the activity's track-info fields from a TrackInfo result for one item, then opens dialog
 * 2. A null result leaves artist, album and year blank.
 */
package com.mivorio.dev628627.app956934;

final class Audio517720TrackInfoListener implements TrackInfoListener {
    final Audio517720 audio;
    final AudioItem item;

    Audio517720TrackInfoListener(final Audio517720 activity, final AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown with the collected track info.
        audio.removeDialog(3);
        // Both are cleared so that no lookup is left pending once the dialog shows.
        audio.metadataTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoYear = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
        }
        // The station block is always cleared, whatever the result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The stored scroll offset starts at 0 for the new text.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
