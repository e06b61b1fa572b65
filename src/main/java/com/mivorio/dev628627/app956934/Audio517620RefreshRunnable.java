/*
 * A Runnable that clears the owner's pending metadata task and item, fills its track-info fields
 * from the item alone with artist, album, year and shoutcast blanked, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev628627.app956934;

final class Audio517620RefreshRunnable implements Runnable {
	private final Audio517620 owner;
	private final AudioItem item;

	Audio517620RefreshRunnable(Audio517620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
