/*
 * When run, closes the activity's progress dialog, clears its pending metadata task and item, and
 * opens the track-info dialog showing only the item's title and description. The artist, album,
 * year and shoutcast fields are blanked, and the scroll position is reset to the top.
 */
package com.mivorio.dev628627.app956934;

final class Audio517627RefreshRunnable implements Runnable {
	Audio517627RefreshRunnable(Audio517627 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	final Audio517627 outer;
	final AudioItem item;
	
	@Override
	public final void run() {
		outer.removeDialog(Audio517627.PROGRESS_DIALOG_ID);
		outer.metadataTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio517627.TRACK_INFO_DIALOG_ID);
	}
}
