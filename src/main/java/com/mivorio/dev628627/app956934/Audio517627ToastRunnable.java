package com.mivorio.dev628627.app956934;

import android.widget.Toast;

final class Audio517627ToastRunnable implements Runnable {
	Audio517627ToastRunnable(Audio517627 activity) {
		outer = activity;
	}

	final Audio517627 outer;
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of dialog 2.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
