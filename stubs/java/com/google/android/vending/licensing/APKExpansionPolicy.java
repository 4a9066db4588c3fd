/*
 * Stand-in for the licence library (com.google.android.vending.licensing), which no package
 * registry serves. The licence server of the stand-in always refuses, so no reply ever names an
 * expansion file: none is known.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy {

	public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
	}

	public String getExpansionFileName(int index) {
		return null;
	}

	public String getExpansionURL(int index) {
		return null;
	}

	public long getExpansionFileSize(int index) {
		return -1;
	}
}
