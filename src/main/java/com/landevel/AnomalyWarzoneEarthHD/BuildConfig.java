package com.landevel.AnomalyWarzoneEarthHD;

/** Build configuration. */
public final class BuildConfig {
	/** Whether the build type is debug or not. */
	public static final boolean DEBUG = false;
}
