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
        // Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
        // genre become empty strings rather than null.
        activity.removeDialog(3);
        Audio517723.access$5300(activity);
        activity.infoTitle = audioItem.title;
        if(trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoDetails = "";
        activity.infoDescription = audioItem.description;
        Audio517723.access$5100(activity);
        activity.showTrackInfo = true;
        Audio517723.access$5500(activity);
        activity.showDialog(2);
    }
}
