package com.mivorio.dev628627.app956934;

final class Audio517620ResultCallback implements RemoteMetadataTask.ResultCallback {
	private final Audio517620 owner;
	private final AudioItem item;

	Audio517620ResultCallback(Audio517620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public void onError(String url, int code) {
		// For codes -3 and -1 the url is stored as the owner's lastBadUrl. Other codes are
		// ignored.
		if (code == -3 || code == -1) {
			owner.lastBadUrl = url;
		}
	}
}
