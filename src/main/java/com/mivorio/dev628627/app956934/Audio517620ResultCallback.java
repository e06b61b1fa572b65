package com.mivorio.dev628627.app956934;

final class Audio517620ResultCallback implements AudioResultLoader.ResultCallback {
	private final Audio517620 owner;
	private final AudioItem item;

	Audio517620ResultCallback(Audio517620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(AudioResult result) {
		Audio517620.applyAudioResult(owner, item, result);
	}

	@Override
	public void onStatus(String message, int code) {
		// For codes -3 and -1 the message is stored as the owner's pageUrl. Other codes are
		// ignored.
		if (code == -3 || code == -1) {
			owner.pageUrl = message;
		}
	}
}
