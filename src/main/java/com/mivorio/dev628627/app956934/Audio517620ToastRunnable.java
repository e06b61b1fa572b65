/*
 * A Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev628627.app956934;

import android.widget.Toast;

final class Audio517620ToastRunnable implements Runnable {
	private final Audio517620 owner;

	Audio517620ToastRunnable(Audio517620 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
