package com.android.Game11Bits;

/**
 * A file of game data that the loader expects: its name, its size in bytes and its CRC (0 where
 * none is checked).
 */
public class RemoteFile
{
	public final String fileName;
	public final int byteSize;
	public final long crc;

	public RemoteFile(String fileName, int byteSize, long crc)
	{
		this.fileName = fileName;
		this.byteSize = byteSize;
		this.crc = crc;
	}
}
