package com.mivorio.dev628627.app956934;

final class Audio517620TrackInfoListener implements TrackInfoListener {
	private final Audio517620 owner;
	private final AudioItem item;

	Audio517620TrackInfoListener(Audio517620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio517620.clearTrackState(owner);
		owner.title = item.title;
		// A null trackInfo blanks artist, album and genre so values from an earlier track are not
		// shown. Title and detail always come from the item.
		if (trackInfo != null) {
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.genre = trackInfo.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.comment = "";
		owner.itemDetail = item.description;
		Audio517620.updateTrackView(owner);
		owner.hasTrackInfo = true;
		Audio517620.refreshDisplay(owner);
		owner.showDialog(2);
	}
}
