/*
 * Closes the "get track info" dialog and opens the track-info dialog showing only the audio item's
 * own title and description. It also clears the activity's pending metadata task and item.
 */
package com.mivorio.dev628627.app956934;

final class AudioItemShowRunnable implements Runnable
{
    final Audio517723 activity;
    final AudioItem audioItem;

    AudioItemShowRunnable(Audio517723 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // The same steps as AudioItemTrackInfoListener without track info: artist, album and year
        // are always empty.
        activity.removeDialog(Audio517723.GET_TRACK_INFO_DIALOG_ID);
        activity.metadataTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog, so the flag is already true when the dialog
        // is created.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio517723.TRACK_INFO_DIALOG_ID);
    }
}
