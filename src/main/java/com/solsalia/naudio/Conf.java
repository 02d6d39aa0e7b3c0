/*
 * Java bridge to the native xrecorder library, which is loaded only on API 21 and above. A
 * lock-guarded singleton: getInstance creates the object and calls init, giving null if init
 * fails, and destroyInstance frees the native side and clears the field. setXRecorder passes an
 * AudioRecord, its channel count and its sampling rate to phase1, printing any exception instead
 * of throwing it.
 */
package com.solsalia.naudio;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;

public class Conf {
	private static final String TAG = "Conf";
	/**
	 * Captured when the object is built, so finalize frees native resources only on levels where
	 * the library was loaded.
	 */
	private int sdkLevel = Build.VERSION.SDK_INT;
	
    protected long systemCtx = 0;

    @Override
    protected void finalize() throws Throwable {
    	if (sdkLevel >= 21) {
    		destroy();
    	}
        super.finalize();
    }

    private native boolean init();
    public native void destroy();

    public native void setPhase(int phase);

    public native boolean phase1(Context cxt, AudioRecord aR, int channels, int samplingRate);
    
    public native void phase2();

    private static Conf instance = null;
    private static final Object lock = new Object();

    private Conf() {
    }

    /**
     * Below API 21 the instance is returned without init. Callers must handle null when init
     * fails; in setXRecorder, a null makes phase1 throw a NullPointerException, which is caught
     * and printed.
     */
    public static Conf getInstance() {
        synchronized (lock)
        {
            if (instance == null)
            {
                instance = new Conf();
                if (Build.VERSION.SDK_INT >= 21) {
	                if (instance.init() == false) {
	                    // failed to initiate lib
	                    instance = null;
	                }
                }
            }

            return instance;
        }
    }

    public static void destroyInstance()
    {
        synchronized (lock)
        {
        	try {
        		if (Build.VERSION.SDK_INT >= 21) {
		            if (null != instance)
		            {
		                instance.destroy();
		                instance = null;
		            }
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }
    
    public static void setXRecorder(Context cxt, AudioRecord ar, int channels, int samplingRate)	{
    	if (Build.VERSION.SDK_INT >= 21) {
    		try {
    			getInstance().phase1(cxt, ar, channels, samplingRate);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    static {
    	// The library is loaded only on API 21 and above, matching the level checks around every
    	// native call in this class.
    	if (Build.VERSION.SDK_INT >= 21) {
    		try {
    			// load in a lib
    			System.loadLibrary("xrecorder");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
}
