/*
 * Stand-in for the licence library (com.google.android.vending.licensing), which no package
 * registry serves: the answer that LicenseChecker gives.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
