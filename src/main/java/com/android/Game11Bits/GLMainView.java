/*
 * A SurfaceView that owns the app's single EGL context and relays its surface lifecycle and touch
 * input to native game code. The static half chooses a config, creates an OpenGL ES 2 context, and
 * binds, unbinds and presents the window surface. The instance half calls GameLib.init on the
 * first sized surface, pauses and resumes native code with the activity and the surface, and
 * forwards each pointer. The static holder links the two halves, so a view must be constructed
 * before any surface work.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class GLMainView extends SurfaceView implements SurfaceHolder.Callback
{	
    /**
     * EGL state is static, so one display, context, config and surface are shared by every
     * instance and by the static methods GLHelper calls.
     */
    static EGLDisplay mEglDisplay = null;
    static EGLContext mEglContext = null;
    static EGLConfig mEglConfig = null;
    static EGLSurface mEglSurface = null;
	/**
	 * Set by the constructor and used by createGLSurface, so a GLMainView must exist before a
	 * window surface can be created.
	 */
	static private SurfaceHolder holder;
	static EGL10 mEgl;
	/**
	 * True from the first surfaceChanged after a surface appears until surfaceDestroyed; it gates
	 * native resume and back handling.
	 */
	private boolean surfaceCreated;
	private String apkFilePath;
	private String storageFilePath;
	/**
	 * Starts true and is cleared by onResume; surfaceChanged resumes native code only while this
	 * is false.
	 */
	private boolean paused;
	/**
	 * Set once, by the first surfaceChanged, which is the only place GameLib.init is called.
	 */
	private boolean initialized;
	private MediaPlayer mediaPlayer;

	public GLMainView(Context context, String filePath)
	{
		super(context);
		
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		holder.setFormat(PixelFormat.TRANSLUCENT);

		apkFilePath = filePath;
		storageFilePath = "" + context.getFilesDir();

		String state = Environment.getExternalStorageState(); 
		Log.w("GLMainView", String.format("External storage state: %s", state));

		paused = true;
		initialized = false;
	}

    /**
     * Chooses a config, creates an OpenGL ES 2 context and binds it to the window surface. It
     * tries a 24-bit colour config first and a 32-bit one if eglMakeCurrent fails.
     */
    public static void initGL()
    {
        int[] contextAttribs = new int[]
        {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };
        int[] configAttribs =
        {
        	EGL14.EGL_RED_SIZE, 8,
        	EGL14.EGL_GREEN_SIZE, 8,
        	EGL14.EGL_BLUE_SIZE, 8,
        	EGL14.EGL_DEPTH_SIZE, 16,
        	EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        	EGL14.EGL_TRANSPARENT_TYPE, EGL14.EGL_NONE,
        	EGL14.EGL_LEVEL, 0,
        	EGL14.EGL_NONE
        };
        mEgl = (EGL10)EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                
        Log.w("initGL", "mEgl.eglInitialize");
        int[] versionInfo = new int[2];
        mEgl.eglInitialize(mEglDisplay, versionInfo);
        
    	Log.w("initGL", "mEgl.eglChooseConfig");
        
        int[] num_config = new int[1];
        EGLConfig[] configs;
        
        // The first call, with a null array, only fills num_config with the match count; the
        // second fills an array of that size.
        mEgl.eglChooseConfig(mEglDisplay, configAttribs, null, 0, num_config);
        Log.w("initGL", String.format("Config count: %d", num_config[0]));
        configs = new EGLConfig[num_config[0]];
        mEgl.eglChooseConfig(mEglDisplay, configAttribs, configs, num_config[0], num_config);
        int best24 = -1;
        int best32 = -1;
        int[] val = new int[1];
        for (int i = 0; i < num_config[0]; i++) {
        	mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL14.EGL_RED_SIZE, val);
        	int r = val[0];
        	mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL14.EGL_GREEN_SIZE, val);
        	int g = val[0];
        	mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL14.EGL_BLUE_SIZE, val);
        	int b = val[0];
        	mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL14.EGL_ALPHA_SIZE, val);
        	int a = val[0];
        	mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL14.EGL_BUFFER_SIZE, val);
        	int bpp = val[0];
        	mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL14.EGL_DEPTH_SIZE, val);
        	int depth = val[0];
        	mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL14.EGL_SAMPLES, val);
        	int samples = val[0];
        	
        	Log.w("initGL", String.format("Config %02d - bpp: %d (%d,%d,%d,%d), depth: %d, samples: %d", i, bpp, r, g, b, a, depth, samples));

        	// Picks the first single-sampled match of each kind. For example, with configs 0 =
        	// 5/6/5/0, 1 = 8/8/8/0 and 2 = 8/8/8/8, config 0 sums to 16 and matches neither, so
        	// best24 becomes 1 and best32 becomes 2.
        	if (samples < 2)
        	{
	        	// best24 and best32 stay -1 when nothing matches, so config 0 is the fallback. An
	        	// empty config list makes the index below throw ArrayIndexOutOfBoundsException.
	        	if (r + g + b == 24 && a == 0 && best24 < 0)
	        	{
	        		best24 = i;
	        	}
	        	if (r + g + b + a == 32 && best32 < 0)
	        	{
	        		best32 = i;
	        	}
        	}
        }
        
        Log.w("initGL", String.format("Best config 24: %d, 32: %d", best24, best32));

        mEglConfig = configs[Math.max(best24, 0)];
        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        
        
        if (mEglContext != null) {
        	// createGLSurface destroys the surface when it fails, so the retry below builds a new
        	// window surface with the 32-bit config instead of reusing the one made for the 24-bit
        	// config.
        	if (!createGLSurface()) {
        		Log.w("initGL", "24 bit context doesn't seem to work. Trying 32 bit...");
                // The failed context is unbound from the thread before it is destroyed.
                mEgl.eglMakeCurrent(mEglDisplay,
                        EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
        		mEgl.eglDestroyContext(mEglDisplay, mEglContext);
        		mEglContext = null;
        		mEglConfig = configs[Math.max(best32, 0)];
        		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        		if (createGLSurface()) {
        			Log.w("initGL", "Success!!!");
        		} else {
        			Log.w("initGL", "Failure!!!");
        		}
        	}
        }
    }
     
    /**
     * Releases the context, then terminates the display; each field is nulled, so a repeated call
     * does nothing.
     */
    public static void closeGL()
    {
    	if (mEglContext != null) {
    		mEgl.eglDestroyContext(mEglDisplay, mEglContext);
    		mEglContext = null;
    	}
    	if (mEglDisplay != null) {
    		mEgl.eglTerminate(mEglDisplay);
    		mEglDisplay = null;
    	}
    }
   
    /**
     * Creates the window surface only when none exists, so repeated calls reuse it, then makes the
     * context current on it. A failed eglMakeCurrent destroys the surface and returns false.
     */
    public static Boolean createGLSurface()
    {
    	Log.w("initGL", "createGLSurface");
    	if (mEglSurface == null) {
    		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
    	}
        
        if (mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
        	return true;
        } else {
        	destroyGLSurface();
        	return false;
        }
    }
     
    public static void destroyGLSurface()
    {
    	Log.w("initGL", "destroyGLSurface");
    	if (mEglSurface != null) {
    		// Unbinds the surface and context from the current thread before the surface is
    		// destroyed.
    		mEgl.eglMakeCurrent(mEglDisplay,
    				EGL10.EGL_NO_SURFACE,
    				EGL10.EGL_NO_SURFACE,
    				EGL10.EGL_NO_CONTEXT);
    		mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
    		mEglSurface = null;
    	}
    }

    public SurfaceHolder getSurfaceHolder()
    {
    	return holder;
    }
    
    /**
     * Pauses native code while keeping the surface, and only after GameLib.init has run.
     */
    public void onPause()
    {
    	Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! onPause");
    	if (this.initialized)
    	{
    		GameLib.pause(false);
			paused = true;
    	}
    }
    
    /**
     * Clears paused even when no surface exists, so that the next first surfaceChanged resumes
     * native code instead.
     */
    public void onResume()
    {
    	paused = false;
    	if (this.surfaceCreated)
    		GameLib.resume();
        Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! onResume");
    }
    
    public boolean onBackPressed()
    {
    	Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! onBackPressed");
    	if (this.surfaceCreated)
    	{
    		return GameLib.onBackPressed();
    	}
    	
    	return false;
    }
    
    /**
     * Forwards each pointer to native code by its pointer id. For POINTER_DOWN and POINTER_UP the
     * index sits in the action's upper byte, so action 0x0105 gives index 1. Other actions, such
     * as cancel, are consumed without a native call.
     */
    public boolean onTouchEvent(final MotionEvent event)
    {
    	int action = event.getAction();
    	
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	// DOWN and UP involve the only pointer left in the event, so index 0 is used.
        	GameLib.touchDown(event.getPointerId(0), event.getX(0), event.getY(0)); 
        	break;
        	
        case MotionEvent.ACTION_UP:
        	GameLib.touchUp(event.getPointerId(0), event.getX(0), event.getY(0));
        	break;
        
        case MotionEvent.ACTION_POINTER_DOWN:
        {
        	int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        	GameLib.touchDown(event.getPointerId(index), event.getX(index), event.getY(index));
        	break;
        }

        case MotionEvent.ACTION_POINTER_UP:
        {
        	int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        	GameLib.touchUp(event.getPointerId(index), event.getX(index), event.getY(index));
        	break;
        }
        
        case MotionEvent.ACTION_MOVE:
        {
        	// A move event carries positions for all active pointers, so every one is reported.
        	for (int i = 0, cnt = event.getPointerCount(); i < cnt; i++)
        		GameLib.touchMove(event.getPointerId(i), event.getX(i), event.getY(i));
        	break;
        }
        	
        }
        return true;
    }

    /**
     * Only logs; native setup waits for surfaceChanged, which supplies the size.
     */
    @Override
	public void surfaceCreated(SurfaceHolder holder)
    {
        Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder hol, int format, int width, int height)
	{
        Log.w("test", String.format("!!!!!!!!!!!!!!!!!!!!!! surfaceChanged: %dx%d", width, height));
        // Only the first change after a surface appears does anything; later size changes are
        // ignored until surfaceDestroyed clears surfaceCreated. The very first call initialises
        // native code with the surface size; later ones resume it only if the activity is not
        // paused.
        if (!this.surfaceCreated)
        {
        	this.surfaceCreated = true;
        	if (!this.initialized)
        	{
        		this.initialized = true;
        		GameLib.init(apkFilePath, storageFilePath, LoaderActivity.getCachePath(), width, height);
        	}
        	else if (!this.paused)
        	{
        		GameLib.resume();
        	}
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder hol)
	{
        Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! surfaceDestroyed");
        
        // Clearing surfaceCreated below lets the next surfaceChanged resume native code.
        if (this.surfaceCreated)
        {
        	if (!this.paused)
        	{
        		this.paused = true;
        	}
        	// true tells native code the surface is going away, also after an earlier pause(false).
        	GameLib.pause(true);
        	this.surfaceCreated = false;
        }
	}
	
	/**
	 * Presents the static surface, which must be current with the context, as createGLSurface
	 * leaves it.
	 */
	public static void swapBuffers()
	{
		mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
	}
}
