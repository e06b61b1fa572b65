/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev628627.app956934;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio517723 activity;

    TrackInfoErrorRunnable(Audio517723 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio517723.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
