/*
 * Reports a failed track-info lookup by removing dialog 3 first, then showing a long toast with
 * the failure text.
 */
package com.mivorio.dev628627.app956934;

import android.widget.Toast;

final class Audio517720ToastRunnable implements Runnable {
    final Audio517720 audio;

    Audio517720ToastRunnable(final Audio517720 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
