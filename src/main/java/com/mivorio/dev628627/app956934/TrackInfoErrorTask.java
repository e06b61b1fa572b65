package com.mivorio.dev628627.app956934;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    
    private final Audio517630 _audio517630;
    
    TrackInfoErrorTask(Audio517630 audio517630) {
        _audio517630 = audio517630;
    }

    @Override
    public final void run() {
        // Removes dialog 3 without showing dialog 2, and reports the failure as a long toast.
        _audio517630.removeDialog(3);
        Toast.makeText(_audio517630, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
