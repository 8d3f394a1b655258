package com.lge.vpinput;

import android.os.Handler;
import android.util.Log;

import com.example.spptest.SPPDataInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class SPPBufferManager {
	static final int SIMPLE_DATA_LENGTH = 20;
	static final String TAG="LGVPInputBufferM";

	Buffer mCommandOut = new Buffer(CommandRet.COMMAND_SIZE, "CMD_OUT");
	Buffer mCommandIn = new Buffer(CommandRet.COMMAND_SIZE, "CMD_IN");
	Buffer mUhidData = new Buffer(SPPDataInput.UHID_DATA_SIZE, "UHID_DATA");
	Buffer mUhidFD = new Buffer(SPPDataInput.UHID_DESCIPTOR_SIZE, "FD_DATA",5);
	
  	Buffer mClipIn;
    Buffer mClipOut;
    
    byte[] mInputBuf = new byte[SPPDataInput.UHID_DESCIPTOR_SIZE];
    byte[] mFdBuf = new byte[SPPDataInput.UHID_DESCIPTOR_SIZE];
    byte[] mSData = new byte[SIMPLE_DATA_LENGTH];
    
    int mSize;
    
	Handler mCommandCallback;
	UhidDataCallback mUhid;

	static Buffer fdStatic;
	static Buffer dataStatc;
	
	SPPBufferManager(Handler cb, UhidDataCallback UhidData) {
		mCommandCallback = cb;
		mUhid = UhidData;
		
		mClipIn = mUhid.onClipboardBuffeRequest(true);
		mClipOut = mUhid.onClipboardBuffeRequest(false);

		fdStatic = mUhidFD;
		dataStatc = mUhidData;
	}
	
	synchronized void getCommand(CommandRet cr) {
		byte[] buf = mCommandIn.get(); 
		if(buf != null) {
			int length = (buf[0] & 0xff) + (buf[1] & 0xff) * 256;
			
			cr.extraLength = length -1;
			if(length > 0) {
				cr.command = buf[2] & 0xff;
			
				for (int i = 0; i < length && i + 3 < buf.length && i < cr.extra.length; i++) {
					cr.extra[i] = buf[i+3];
				}
			} else {
				cr.command = 0;
			}

			mCommandIn.finGet();
		}
	}
	
	void sendNull() {
		synchronized(mCommandOut) {
			byte[] buf = mCommandOut.put();
			buf[0] = -1;
			buf[1] = 0;
			buf[2] = 0;
			mCommandOut.finPut(false);
		}
	}
	
	void sendData(int type, byte[] extra, int length) {
		synchronized(mCommandOut) {
			byte[] buf = mCommandOut.put();
			buf[0] = (byte)type;
			buf[1] = (byte)(length % 256);
			buf[2] = (byte)(length / 256);

			for (int i = 0; i < length; i++) {
				buf[i+3] = extra[i];
			}
			mCommandOut.finPut(false);
		}
	}
	
	void sendCommand(byte[] buffer, int length) {
		if(length>0) {
			synchronized(mCommandOut) {
				byte[] buf = mCommandOut.put();
				buf[0] = -111;
				buf[1] = (byte)(length % 256);
				buf[2] = (byte)(length / 256);

				for (int i = 0; i < length; i++) {
					buf[i+3] = buffer[i];
				}
				mCommandOut.finPut(false);
			}
		}
	}
	
	/**
	 * Reads as InputStream.read does, except that the end of the stream, which leaves a packet
	 * unfinished, throws EOFException.
	 */
	private static int read(InputStream inStream, byte[] buf, int offset, int len)
			throws IOException {
		int ret = inStream.read(buf, offset, len);
		if (ret < 0)
			throw new EOFException();
		return ret;
	}

	boolean readStreamToBuffer(byte[] buf, InputStream inStream)
			throws IOException {
		int readBytes = 0;

		// recieve according to vpinput protocol
		while (readBytes < 2) {
			int ret = read(inStream, buf, readBytes, 2 - readBytes);

			readBytes += (ret > 0) ? ret : 0;
		}
		int length = (buf[0] & 0xff) + (buf[1] & 0xff) * 256;
		Log.v(TAG, "size : "+length);
		if (2 + length > buf.length) {
			throw new IOException("invalid length : "+length);
		}

		while (readBytes < 2 + length) {
			int ret = read(inStream, buf, readBytes, 2 + length - readBytes);
			readBytes += (ret > 0) ? ret : 0;
		}
		return true;
	}

	
	private int dataToBuffer(byte[] buf, InputStream inStream)
			throws IOException {
		int readBytes = 0;
		
		// recieve according to vpinput protocol
		while (readBytes < 2) {
			int ret = read(inStream, buf, readBytes, 2 - readBytes);

			readBytes += (ret > 0) ? ret : 0;
		}
		int length = (buf[0] & 0xff) + (buf[1] & 0xff) * 256;
		if (length > buf.length) {
			throw new IOException("invalid length : "+length);
		}

		// payload overwrites the length header
		while (readBytes - 2 < length) {
			int ret = read(inStream, buf, readBytes - 2, length - (readBytes - 2));
			readBytes += (ret > 0) ? ret : 0;
		}
		return length;
	}
	
	byte[] getData(InputStream inStream)
			throws IOException {
		byte[] buf = new byte[SIMPLE_DATA_LENGTH];
		int readBytes = 0;
		
		while (readBytes < 2) {
			int ret = read(inStream, buf, readBytes, 2 - readBytes);

			readBytes += (ret > 0) ? ret : 0;
		}
		int length = (buf[0] & 0xff) + (buf[1] & 0xff) * 256;
		Log.w(TAG, "getData : "+length);

		buf = new byte[length + 2];
		while (readBytes < length + 2) {
			int ret = read(inStream, buf, readBytes, 2 + length - readBytes);
			readBytes += (ret > 0) ? ret : 0;

		}
		return buf;
	}
	
	private boolean putStreamToBuffer(InputStream inStream, Buffer buffer)
			throws IOException {
		synchronized(buffer) {
			byte[] buf = buffer.put();
			boolean read;
			try {
				read = readStreamToBuffer(buf, inStream);
			} catch (IOException e) {
				buffer.finPut(true);
				throw e;
			}
			if (read == true) {
				buffer.finPut(false);
				return true;
			} else {
				buffer.finPut(true);
				return false;
			}
		}
	}
	
	private final void putFD(InputStream inStream) throws IOException {
		int length = dataToBuffer(mFdBuf, inStream);
		
		mUhid.onUhidCreateCallback(mFdBuf, 0, length);
	}
	
	private final void putInput(InputStream inStream) throws IOException {
		int length = dataToBuffer(mInputBuf, inStream);
		
		mUhid.onUhidDataCallback(mInputBuf, 0, length);
	}

	boolean putStreamForHeader(int header,
			InputStream inStream) throws IOException {
		Log.w(TAG, "putStreamForHeader : "+header);
		switch (header) {
		// uhid create
		case PathPriority.FD_PATH: // 1
			putFD(inStream);
			break;
		// uhid input
		case PathPriority.UHID_PATH: // 2
			putInput(inStream);
			
			break;

		case PathPriority.CB_PATH: // 3
			putStreamToBuffer(inStream, mClipIn);
			mUhid.onClipboardReceived();
			break;

		case SPPPacketManager.HEADER_SCREEN_SHOT:
			readStreamToBuffer(mSData, inStream);
			mSize = (mSData[0] & 0xff) + (mSData[1] & 0xff) * 256;
			Log.i(TAG,"get data - "+header+", size : "+mSize);
			
			if(mSize == 0) {
				VPInputScreenShotManager.onKeyScreenShort();
			}
			
			break;
			
		case 5:
		case 6:
			
			getData(inStream);
			Log.i(TAG,"get data - "+header);
			break;
		case SPPPacketManager.HEADER_SHORTCUT:
			readStreamToBuffer(mSData, inStream);
			mSize = (mSData[0] & 0xff) + (mSData[1] & 0xff) * 256;
			Log.i(TAG,"get data - "+header+", size : "+mSize);
			
			if(mSize == 1) {
				mCommandCallback.sendMessage(
						mCommandCallback.obtainMessage(
								SPPPacketManager.MESSAGE_LAUNCH_SHORTCUT,
								mSData[2]&0xff,0));
			}			
			
			break;
		case SPPPacketManager.HEADER_SHORTCUT_ICON:
			readStreamToBuffer(mSData, inStream);
			mSize = (mSData[0] & 0xff) + (mSData[1] & 0xff) * 256;
			Log.i(TAG,"get data - "+header+", size : "+mSize);
			
			if(mSize == 0) {
				mCommandCallback.sendMessage(
						mCommandCallback.obtainMessage(
								SPPPacketManager.MESSAGE_SEND_INT,
								SPPPacketManager.HEADER_SHORTCUT_ICON,0));
			}			
			
			break;
			
		case 4:
			readStreamToBuffer(mSData, inStream);

			mCommandCallback.removeMessages(SPPPacketManager.MESSAGE_RELEASE_TRASH);
			if(mSData[2]==1) {
				mCommandCallback.sendEmptyMessage(SPPPacketManager.MESSAGE_ENTER_INPUT_MODE);
			} else {
				mCommandCallback.sendEmptyMessage(SPPPacketManager.MESSAGE_RELEASE_TRASH);
				mCommandCallback.sendEmptyMessageDelayed(SPPPacketManager.MESSAGE_RELEASE_TRASH,
						SPPPacketManager.INTERVAL_RELEASE_INPUT_MODE);
				mCommandCallback.sendEmptyMessage(SPPPacketManager.MESSAGE_INPUT_MODE_RELEASED);
			}
			break;

		case 145:
			if (putStreamToBuffer(inStream, mCommandIn)) {
				Log.w(TAG, "command get");
				mCommandCallback.sendEmptyMessage(SPPPacketManager.ON_COMMAND_RECEIVED);
				return true;
			}
			Log.w(TAG, "command get - fail!!");
			return false;
			
		default:
			Log.w(TAG, "packetFail : "+header);
				return false;
		}
		return false;
	}

}
