package com.mivorio.dev628627.app956934;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    
    private final Audio517630 _activity;
    
    TrackInfoErrorTask(Audio517630 activity) {
        _activity = activity;
    }

    @Override
    public final void run() {
        // Removes the progress dialog without showing track info, and reports the failure as a long
        // toast.
        _activity.removeDialog(Audio517630.DIALOG_PROGRESS);
        Toast.makeText(_activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
