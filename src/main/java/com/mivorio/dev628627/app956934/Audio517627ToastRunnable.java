package com.mivorio.dev628627.app956934;

import android.widget.Toast;

final class Audio517627ToastRunnable implements Runnable {
	Audio517627ToastRunnable(Audio517627 activity) {
		outer = activity;
	}

	final Audio517627 outer;
	
	@Override
	public final void run() {
		// Closes the progress dialog and shows a long toast instead of the track-info dialog.
		outer.removeDialog(Audio517627.PROGRESS_DIALOG_ID);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
