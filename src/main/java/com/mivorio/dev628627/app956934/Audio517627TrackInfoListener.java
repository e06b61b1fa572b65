/*
 * Receives fetched track info for one audio item and shows it in the activity's track-info dialog.
 * A null trackInfo blanks the artist, album and year, and the activity then ends up in the same
 * state as after Audio517627RefreshRunnable runs.
 */
package com.mivorio.dev628627.app956934;

final class Audio517627TrackInfoListener implements TrackInfoListener {
	Audio517627TrackInfoListener(Audio517627 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	final Audio517627 outer;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track fields are filled and the track-info
		// dialog is shown.
		outer.removeDialog(Audio517627.PROGRESS_DIALOG_ID);
		// Clearing these marks the fetch as finished, so the activity no longer treats it as
		// pending.
		outer.metadataTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always blank here, even when trackInfo is non-null.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio517627.TRACK_INFO_DIALOG_ID);
	}
}
