/*
 * Stand-in for the native engine behind GameLib (libAndroidGame, libopenal), which is not rebuilt:
 * a Robolectric shadow, registered in src/test/resources/robolectric.properties. It loads no
 * library, logs each engine call under the tag GameLib, and reads the OBB as a zip of stored
 * entries. It never calls GLHelper's GL methods.
 */
package stubs;

import android.util.Log;

import com.android.Game11Bits.GameLib;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameLib.class)
public class ShadowGameLib {

	private static final String TAG = "GameLib";
	private static final int LOCAL_HEADER = 0x04034b50;

	private static String obbPath;
	/** The OBB's entries, as the last getOBBIndex read them. */
	private static final List<Entry> entries = new ArrayList<>();

	private record Entry(String name, int offset, int size) {
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void init(String apkFilePath, String dataFilePath, String cachePath, int width, int height) {
		Log.i(TAG, "init(" + apkFilePath + ", " + dataFilePath + ", " + cachePath + ", " + width + ", " + height + ")");
	}

	@Implementation
	protected static void pause(boolean destroySurface) {
		Log.i(TAG, "pause(" + destroySurface + ")");
	}

	@Implementation
	protected static void resume() {
		Log.i(TAG, "resume()");
	}

	@Implementation
	protected static void touchDown(int id, float x, float y) {
		Log.i(TAG, "touchDown(" + id + ", " + x + ", " + y + ")");
	}

	@Implementation
	protected static void touchUp(int id, float x, float y) {
		Log.i(TAG, "touchUp(" + id + ", " + x + ", " + y + ")");
	}

	@Implementation
	protected static void touchMove(int id, float x, float y) {
		Log.i(TAG, "touchMove(" + id + ", " + x + ", " + y + ")");
	}

	@Implementation
	protected static boolean onBackPressed() {
		Log.i(TAG, "onBackPressed() = false");
		return false;
	}

	@Implementation
	protected static void initOBBFile(String path) {
		Log.i(TAG, "initOBBFile(" + path + ")");
		obbPath = path;
	}

	/** Reads the OBB's entries anew, since the loader may download it after initOBBFile. */
	@Implementation
	protected static int getOBBIndex(String name) {
		entries.clear();
		if (obbPath == null) {
			return -1;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(obbPath))) {
			int offset = 0;
			while (Integer.reverseBytes(in.readInt()) == LOCAL_HEADER) {
				in.skipBytes(14);
				int size = Integer.reverseBytes(in.readInt());
				in.skipBytes(4);
				int nameLength = Short.toUnsignedInt(Short.reverseBytes(in.readShort()));
				int extraLength = Short.toUnsignedInt(Short.reverseBytes(in.readShort()));
				byte[] entryName = new byte[nameLength];
				in.readFully(entryName);
				in.skipBytes(extraLength);
				offset += 30 + nameLength + extraLength;
				entries.add(new Entry(new String(entryName, StandardCharsets.UTF_8), offset, size));
				in.skipBytes(size);
				offset += size;
			}
		} catch (EOFException e) {
			// the last entry ended the file
		} catch (IOException e) {
			Log.i(TAG, "getOBBIndex(" + name + "): no OBB at " + obbPath);
		}
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).name().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Implementation
	protected static int getOBBOffset(int index) {
		return index >= 0 && index < entries.size() ? entries.get(index).offset() : -1;
	}

	@Implementation
	protected static int getOBBSize(int index) {
		return index >= 0 && index < entries.size() ? entries.get(index).size() : -1;
	}
}
