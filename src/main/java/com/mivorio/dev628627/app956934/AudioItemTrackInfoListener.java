/*
 * Receives the track-info lookup result for one audio item and opens the track-info dialog. The
 * title and description come from the item, and the artist, album and year come from the result.
 */
package com.mivorio.dev628627.app956934;

final class AudioItemTrackInfoListener implements TrackInfoListener
{
    final Audio517723 activity;
    final AudioItem audioItem;

    AudioItemTrackInfoListener(Audio517723 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // When trackInfo is null, artist, album and year become empty strings rather than null.
        activity.removeDialog(Audio517723.GET_TRACK_INFO_DIALOG_ID);
        // Clearing the task and item here means a finished lookup no longer appears pending to the
        // activity.
        activity.metadataTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared on this path, and the scroll is reset so the dialog
        // opens at the top rather than at an earlier lookup's state.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio517723.TRACK_INFO_DIALOG_ID);
    }
}
