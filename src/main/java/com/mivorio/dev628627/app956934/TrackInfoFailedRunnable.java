/*
 * Removes dialog 3 on the owner activity and shows a long toast saying the track info could not be
 * obtained, leaving the owner's track fields unchanged.
 */
package com.mivorio.dev628627.app956934;

import android.widget.Toast;

/**
 * Callback used to show track information as failing.
 */
final class TrackInfoFailedRunnable implements Runnable {

    final Audio517707 owner;

    TrackInfoFailedRunnable(Audio517707 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
