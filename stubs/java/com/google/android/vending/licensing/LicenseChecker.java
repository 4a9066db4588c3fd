/*
 * Stand-in for the licence library (com.google.android.vending.licensing), which no package
 * registry serves. Google Play's licence server is not rebuilt: this one always refuses. Its
 * answer arrives a second later, on the main thread, as Google Play's reply would.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	/** The refusal reason: the server knows no licence for this user. */
	public static final int NOT_LICENSED = 1;

	static final long REPLY_DELAY_MS = 1000;

	public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		}, REPLY_DELAY_MS);
	}
}
