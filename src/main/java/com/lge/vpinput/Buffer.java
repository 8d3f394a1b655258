package com.lge.vpinput;

import android.util.Log;

public class Buffer {
	static final String TAG="LGVPInputBuffer";

	int pos;
	int count;
	int getPos;
	int putPos;

    byte [][]mBuf;
    boolean []mUseFlag;

	final int BUFFER_SIZE;
	int BUFFERCOUNT;
	String bufferName;
	
	boolean mFlushed=false;
	boolean mOverflow=false;
	int returned;
	
	void setBufferSize(int size) {
		synchronized(mUseFlag) {
			if (size != 0 && size <= BUFFER_SIZE)
				BUFFERCOUNT =size;
			else
				BUFFERCOUNT = BUFFER_SIZE;
		}
	}
	
	private void cleanUp() {		
		pos = 0;
		count = 0;
		putPos = 0;
		getPos = 0;
		for (int i = 0; i< BUFFERCOUNT; i++) {
			mUseFlag[i] = false;
		}
	}

	Buffer(int size, String name) {
		this(size, name, 20);
	}

	Buffer(int size, String name, int bufferCount) {
		BUFFER_SIZE = bufferCount;
		BUFFERCOUNT = BUFFER_SIZE;
		
		mBuf = new byte[BUFFERCOUNT][size];
		mUseFlag = new boolean[BUFFERCOUNT];

		cleanUp();
		
		bufferName = name;
	}	

	byte[] get() {
		synchronized (mUseFlag) {
			byte[] returnVal = null;
			if (count > 0 && mUseFlag[pos] == false) {
				getPos = pos;
				mUseFlag[getPos] = true;
				
				returnVal = mBuf[pos];
				pos++;
				count--;

				if (pos >= BUFFERCOUNT) {
					pos = 0;
				}

			}

			return returnVal;
		}
	}
	
	void finGet() {
		synchronized (mUseFlag) {
			mUseFlag[getPos] = false;
			getPos = -1;
		}
	}

	byte[] put() throws RuntimeException {
		synchronized (mUseFlag) {
			if (mUseFlag[(pos + count) % BUFFERCOUNT] == true) {
				mOverflow = true;
				Log.w(TAG, "put() - Buffer overFlow "+bufferName);
				pos = (pos + count) % BUFFERCOUNT + 1;
				count = 0;

				if (pos >= BUFFERCOUNT)
					pos = 0;
				
				if (mUseFlag[pos] == true) {
					for (boolean flag:mUseFlag){
						Log.e(TAG, "put() - This shall not be happen "+flag);
					}
					Log.e(TAG, "put() - This shall not be happen");
					throw new RuntimeException("Buffer used on different thread"+bufferName);
				}
			}
			putPos = (pos + count) % BUFFERCOUNT;
			mUseFlag[putPos] = true;
			
			return mBuf[putPos];
		}
	}
	
	void flush() {
		synchronized (mUseFlag) {
			if(putPos>=0) {
				mFlushed=true;
				mUseFlag[putPos]=false;
				putPos=-1;
			}
			count=0;
			if(getPos>=0) {
				pos=(getPos+1)%BUFFERCOUNT;
			} else {
				pos=0;
			}
		}
	}

	void finPut(boolean dropFrame) {
		synchronized (mUseFlag) {
			if(mFlushed==true) {
				mFlushed=false;
				return;
			}
			mUseFlag[putPos] = false;
			putPos=-1;

			if (dropFrame == false) {
				count++;

				if (count >= BUFFERCOUNT) {
					pos = 0;
					count = 0;
					Log.w(TAG, "finPut() - Buffer overFlow "+bufferName);
				}
			}
		}
	}
}
