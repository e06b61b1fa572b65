/*
 * Handles the outcome of a remote metadata request for one audio item: a result goes to the
 * activity's track-info display, and certain error codes record the failing URL in lastBadUrl.
 */
package com.mivorio.dev628627.app956934;

final class Audio517627ResultCallback implements RemoteMetadataTask.ResultCallback {
	Audio517627ResultCallback(Audio517627 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	final Audio517627 outer;
	final AudioItem item;
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL. Other codes are ignored.
		if ((code == -3) || (code == -1)) {
			outer.lastBadUrl = url;
		}
	}
}
