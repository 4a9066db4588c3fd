/*
 * Declares the native game entry points: GLMainView drives the lifecycle and touch calls, and
 * MainActivity hands over the OBB path. The static block loads openal, then AndroidGame, once, on
 * first use of the class.
 */
package com.android.Game11Bits;

public class GameLib
{
	static
	{
		System.loadLibrary("openal");
		System.loadLibrary("AndroidGame");
	}
	
	public static native void init(String apkFilePath, String dataFilePath, String cachePath, int width, int height);
	public static native void pause(boolean destroySurface);
	public static native void resume();
	public static native void touchDown(int id, float x, float y);
	public static native void touchUp(int id, float x, float y);
	public static native void touchMove(int id, float x, float y);
	public static native boolean onBackPressed();


	public static native boolean crcCheck(String fileName, long crc);	
	public static native void initOBBFile(String obbPath);
	
	public static native int getOBBIndex(String fileName);
	public static native int getOBBOffset(int index);
	public static native int getOBBSize(int index);
}
