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
        // The same steps as AudioItemTrackInfoListener without track info: artist, album and genre
        // are always empty, and access$5500 runs before the fields are set.
        activity.removeDialog(3);
        Audio517723.access$5300(activity);
        Audio517723.access$5500(activity);
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoDetails = "";
        activity.infoDescription = audioItem.description;
        Audio517723.access$5100(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
