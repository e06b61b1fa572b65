package com.mivorio.dev628627.app956934;

final class Audio517720$17 implements TrackInfoListener {
    final Audio517720 audio;
    final AudioItem item;

    Audio517720$17(final Audio517720 activity, final AudioItem ai) {
        audio = activity;
        item = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown with the collected track info.
        audio.removeDialog(3);
        Audio517720.access$5300(audio);
        audio.infoTitle = item.title;
        if (result != null) {
            audio.infoArtist = result.artist;
            audio.infoAlbum = result.album;
            audio.infoGenre = result.genre;
        } else {
            audio.infoGenre = "";
            audio.infoAlbum = "";
            audio.infoArtist = "";
        }
        // The comment is always cleared, whatever the result.
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio517720.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio517720.access$5500(audio);
        audio.showDialog(2);
    }
}
