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
		Audio517620.clearTrackState(owner);
		Audio517620.refreshDisplay(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.comment = "";
		owner.itemDetail = item.description;
		Audio517620.updateTrackView(owner);
		owner.hasTrackInfo = true;
		owner.showDialog(2);
	}
}
