/*
 * Static glue for the Java side. GameActivity stores the Resources and itself here in onCreate.
 * After that, assets can be located inside the APK and URLs opened through the activity. The EGL
 * methods forward to GLMainView's static context and surface handling. Resource lookups go by
 * name: getResource reads the id from the app's generated R class by reflection, getStringResource
 * turns that id into text, and getIntResource parses the text, with each layer turning failures
 * into null or 0.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;

public class GLHelper
{
	/**
	 * Set by setGameActivity; openUrl does nothing while it is null.
	 */
	private static GameActivity gameActivity = null;
	/**
	 * Must be set through SetResources before GetResourceOffset runs, because that method
	 * dereferences it outside its IOException handler.
	 */
	private static Resources resources;
	
	public static void InitGLContext()
	{
		GLMainView.initGL();
	}
	
	public static void InitGLSurface()
	{
		Log.w("GLHelper", "InitGLSurface");
		GLMainView.createGLSurface();
	}
	
	public static void DestroyGLSurface()
	{
		Log.w("GLHelper", "DestroyGLSurface");
		GLMainView.destroyGLSurface();
	}
	
	public static void SwapBuffers()
	{
		GLMainView.swapBuffers();
	}
	
	/**
	 * Returns the byte offset of an asset inside the APK file, as reported by openFd, narrowed
	 * from long to int. An IOException, such as for a missing asset, gives 0.
	 */
	public static int GetResourceOffset(String path)
	{
		try
		{
			AssetFileDescriptor ad = resources.getAssets().openFd(path);
			int ret = (int)ad.getStartOffset();
			ad.close();
			return ret;
		}
		catch (IOException e)
		{
			return 0;
		}
	}
	
	public static void SetResources(Resources res)
	{
		resources = res;
	}
	

	public static void setGameActivity(GameActivity game)
	{
		gameActivity = game;
	}
	
	public static void openUrl(String url)
	{
		if (gameActivity != null)
		{
			Uri uri = Uri.parse(url);
			gameActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
	
	/**
	 * Resolves name to an id through getResource on R$string, then to text with context.getString.
	 * A missing field gives null, and so does any exception, such as a non-Integer field value or
	 * an unknown id.
	 */
	public static String getStringResource(Context context, String name)
	{
		String ret = null;
		try
		{
			Object res = getResource(context, name);
			if (res != null)
			{
				Log.w("GLHelper", "getStringResource: cast to integer");
				Integer resInteger = (Integer)res;
				Log.w("GLHelper", "getStringResource: integer object: " + resInteger.toString());
				int resInt = resInteger;
				Log.w("GLHelper", "getStringResource: integer value: " + ret);
				ret = context.getString(resInt);
				Log.w("GLHelper", "getStringResource: string value: " + ret);
			}
		}
		catch (Exception e)
		{
			Log.w("GLHelper", "getStringResource: ERROR! Returning null...");
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Same as the two-argument form, but searches R$<resourceType>. Passing "string" gives the same
	 * result.
	 */
	public static String getStringResource(Context context, String name, String resourceType)
	{
		String ret = null;
		try
		{
			Object res = getResource(context, name, resourceType);
			if (res != null)
			{
				Log.w("GLHelper", "getStringResource: cast to integer");
				Integer resInteger = (Integer)res;
				Log.w("GLHelper", "getStringResource: integer object: " + resInteger.toString());
				int resInt = resInteger;
				Log.w("GLHelper", "getStringResource: integer value: " + ret);
				ret = context.getString(resInt);
				Log.w("GLHelper", "getStringResource: string value: " + ret);
			}
		}
		catch (Exception e)
		{
			Log.w("GLHelper", "getStringResource: ERROR! Returning null...");
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Parses the string resource as a decimal int, so a resource "42" yields 42. A missing
	 * resource and text such as "abc" both yield 0, so 0 can't tell failure from a stored zero.
	 */
	public static int getIntResource(Context context, String name)
	{
		int ret = 0;
		String res = getStringResource(context, name);
		if (res != null)
		{
			try
			{
				ret = Integer.parseInt(res);
			}
			catch (Exception e)
			{
				Log.w("GLHelper", "getIntResource: error while parsing \"" + res + "\". Returning 0...");
				ret = 0;
			}
		}
		else
			Log.w("GLHelper", "getIntResource: error - parsing null. Returning 0...");
		
		return ret;
	}
	
	/**
	 * Same parsing as the two-argument form, reading the string through R$<resourceType>.
	 */
	public static int getIntResource(Context context, String name, String resourceType)
	{
		int ret = 0;
		String res = getStringResource(context, name, resourceType);
		if (res != null)
		{
			try
			{
				ret = Integer.parseInt(res);
			}
			catch (Exception e)
			{
				Log.w("GLHelper", "getIntResource: error while parsing \"" + res + "\". Returning 0...");
				ret = 0;
			}
		}
		else
			Log.w("GLHelper", "getIntResource: error - parsing null. Returning 0...");
		
		return ret;
	}
	
	/**
	 * Reads a static field of the generated R$string class by reflection; fld.get(null) works
	 * because the field is static. getDeclaredField sees only fields declared on that class. Any
	 * failure is logged with its stack trace and returns null.
	 */
	public static Object getResource(Context context, String name)
	{
		String className = context.getPackageName() + ".R$string";
		
		try
		{
			Log.w("GLHelper", "getResource: get class \"" + className + "\"");
			Class<?> cls = Class.forName(className);
			Log.w("GLHelper", "getResource: get field \"" + name + "\"");
			Field fld = cls.getDeclaredField(name);
			Log.w("GLHelper", "getResource: get value object");
			Object ret = fld.get(null);
			Log.w("GLHelper", "getResource: value object retrieved: " + (ret == null ? "<<NULL>>" : ret.toString()));
			return ret;
		}
		catch (Exception e)
		{
			Log.w("GLHelper", "getResource EXCEPTION: className=" + className + ", name=" + name);
			Log.w("GLHelper", Log.getStackTraceString(e));
			return null;
		}
	}
	
	/**
	 * Same lookup as the two-argument form, with the class suffix taken from resourceType.
	 */
	public static Object getResource(Context context, String name, String resourceType)
	{
		// For example, resourceType "array" builds "<package>.R$array".
		String className = context.getPackageName() + ".R$" + resourceType;
		
		try
		{
			Log.w("GLHelper", "getResource: get class \"" + className + "\"");
			Class<?> cls = Class.forName(className);
			Log.w("GLHelper", "getResource: get field \"" + name + "\"");
			Field fld = cls.getDeclaredField(name);
			Log.w("GLHelper", "getResource: get value object");
			Object ret = fld.get(null);
			Log.w("GLHelper", "getResource: value object retrieved: " + (ret == null ? "<<NULL>>" : ret.toString()));
			return ret;
		}
		catch (Exception e)
		{
			Log.w("GLHelper", "getResource EXCEPTION: className=" + className + ", name=" + name);
			Log.w("GLHelper", Log.getStackTraceString(e));
			return null;
		}
	}
}
