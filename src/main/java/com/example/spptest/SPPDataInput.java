package com.example.spptest;

import android.os.Build;
import android.util.Log;

/**
 *
 * This receives descriptor and input data and passes them to uhid.
 *
 */
public class SPPDataInput {
    private static final String TAG = "LGVPDataInput";
    
	public static final int UHID_DATA_SIZE = 50;
	public static final int UHID_DESCIPTOR_SIZE = 2000;
	
    // native library is chosen by platform version
    static {
    	int version = Build.VERSION.SDK_INT;
    	if(version == 23) {
    		try {
    			System.loadLibrary("hidtestM_jni");
    		} catch (Exception e) {
    			Log.e(TAG, "error on loading library "+e);
    		}
    	} else if(21 <= version && version <= 22) {
    		try {
    			System.loadLibrary("hidtestL_jni");
    		} catch (Exception e) {
    			Log.e(TAG, "error on loading library "+e);
    		}
    	
        } else {
        	try {
        		System.loadLibrary("hidtestK_jni");
	        } catch (Exception e) {
	        	Log.e(TAG, "error on loading library "+e);
	        }
        }
    }
    

    public int openUhid(byte[] descriptor, int offset, int len) {
        if (mUhidFD >= 0) {
            Log.w(TAG, "openUhid - uhid is already openned - "+mUhidFD);
            return mUhidFD;
        }
        
        if(descriptor==null) {
            Log.w(TAG, "openUhid - descriptor is null. using default!");
            descriptor = sDefaultDescriptor;
            offset =0;
            len = sDefaultDescriptor.length;
        }        

        mUhidFD = openUhidNative();
        Log.i(TAG, "uhid oppend : "+mUhidFD);

        if (mUhidFD < 0) {
            Log.e(TAG, "failed to openning uhid - "+mUhidFD);
            mUhidFD = -1;
        } else {
        	try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	int create = createDescNative(descriptor, offset, len);
            Log.d(TAG, "Uhid create - "+create);
	    }
        
        return mUhidFD;
    }
    
    public void uhidDestroy() {
        closeUhidNative();
        mUhidFD = -1;
    }

    public native int writeDataNative(byte[] data, int offset, int len);
    
    private native int openUhidNative();
    private native int closeUhidNative();
    private native int createDescNative(byte[] data, int offset, int len);

    public static byte[] sDefaultDescriptor = new byte[1];

    private static int mUhidFD = -1;

}
