/*
 * Stand-in for the licence library (com.google.android.vending.licensing), which no package
 * registry serves. The licence server of the stand-in keeps no replies, so there is nothing to
 * obfuscate: only the constructor that LoaderActivity calls.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
