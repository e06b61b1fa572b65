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
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
