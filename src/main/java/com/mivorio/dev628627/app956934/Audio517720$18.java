package com.mivorio.dev628627.app956934;

final class Audio517720$18 implements Runnable {
    final Audio517720 audio;
    final AudioItem item;

    Audio517720$18(final Audio517720 activity, final AudioItem ai) {
        audio = activity;
        item = ai;
    }

    /**
     * This is the path with no track info: only the title and url are filled in, and the other
     * fields are blank before dialog 2 opens.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio517720.access$5300(audio);
        Audio517720.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoGenre = "";
        audio.infoAlbum = "";
        audio.infoArtist = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio517720.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
