/*
 * Bridges the device clipboard and a peer link through two Buffer queues. Incoming items are
 * announced by notifyClipboardDataIn, decoded from a two-byte little-endian length plus UTF-8
 * text, and written to the clipboard. Local clipboard changes are read as text, framed with a path
 * tag and a length, and queued in mBufferOut. Work runs on mHandler, so its looper thread owns the
 * state. start must run before change events flow, and cleanUp detaches the listener. A short
 * listener block stops the clip this class writes from being sent back to the peer.
 */
package com.lge.vpinput;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class VPInputClipboard {
	
	static final int CLIPBOARD_SIZE = 6*1024;// 6k buffer space

    private static final String TAG = "LGVPInputClipboard";
	
	private boolean mListenerBlocked = false;
	private boolean mStarted = false;
	
    private static final int MESSAGE_CLIPBOARD_CHANGED = 1;
    private static final int MESSAGE_CLIPBOARD_DATAIN = 2;
    private static final int MESSAGE_LISTENER_BLOCK_TIMEOUT = 3;
    private static final int MESSAGE_START = 4;

    /**
     * Milliseconds the listener stays blocked after this class writes the clipboard.
     */
    private static final int LISTENER_BLOCK_TIMEOUT_VALUE = 500;
    private String strToPush;

	Buffer mBufferIn = new Buffer (CLIPBOARD_SIZE, "CLIP_IN", 2);
	Buffer mBufferOut = new Buffer (CLIPBOARD_SIZE, "CLIP_OUT", 2);
    
    /**
     * Built with the no-argument Handler constructor, so this object must be created on a thread
     * with a Looper, and all messages run there.
     */
    private Handler mHandler = new Handler (){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        	Log.d (TAG, "handler message "+ msg.what);
            switch (msg.what){
            case MESSAGE_START:{
                mStarted = true;
            	ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            	clipboard.addPrimaryClipChangedListener(mListener);
            	break;
            }
            case MESSAGE_CLIPBOARD_CHANGED:
                // Collapses a burst of change notifications into one read.
                removeMessages (MESSAGE_CLIPBOARD_CHANGED);//remove duplicated
                onClipboardChanged();
                break;
            case MESSAGE_CLIPBOARD_DATAIN:
            	onBufferIn();
            	break;
            case MESSAGE_LISTENER_BLOCK_TIMEOUT:
            	mListenerBlocked = false;
            	break;
            }
        }
    };
    
	private Context mContext;
	
	VPInputClipboard (Context context) {
		super ();
		
		mContext = context;
	}
	
	void cleanUp() {
		Log.i (TAG, "CleanUp()");
		// The listener is attached only once MESSAGE_START has run, so removal is skipped before
		// that.
		if ( mStarted == true ){
            ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(mListener);
		}
        mStarted = false;
        removeMessages();
	}
	
	Buffer getBuffer (boolean isIn){
		return ( isIn == true ) ? mBufferIn : mBufferOut;
	}
    void start() {
    	Log.i (TAG, "start()");
    	mHandler.sendEmptyMessage(MESSAGE_START);
    }
    
    private void removeMessages () {
    	mHandler.removeMessages(MESSAGE_START);
    	mHandler.removeMessages(MESSAGE_CLIPBOARD_CHANGED);
    	mHandler.removeMessages(MESSAGE_LISTENER_BLOCK_TIMEOUT);
    }

    private ClipboardManager.OnPrimaryClipChangedListener mListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        		
        @Override
        public void onPrimaryClipChanged() {
        	Log.i (TAG, "clipboard has been changed - " + mListenerBlocked);
        	// While blocked, the first change is taken as this class's own write. It is consumed,
        	// and the block ends early instead of waiting for the timeout.
        	if ( mListenerBlocked == false ){
        		mHandler.sendEmptyMessage(MESSAGE_CLIPBOARD_CHANGED);
        	}
        	else {
        		Log.i (TAG, "unblocking listener");
        		mHandler.removeMessages(MESSAGE_LISTENER_BLOCK_TIMEOUT);
        		mListenerBlocked = false;
        	}
        }
    };
    
    void notifyClipboardDataIn(){
    	// When stopped, queued input is discarded item by item until get returns null.
    	if ( mStarted == false ) {
    		Log.w (TAG, "notifyClipboardDataIn - clipboard is already cleaned up");
    		while ( true ) {
    			if ( mBufferIn.get() == null ) break;
        		mBufferIn.finGet();
    		}
    		return;
    	}
    	mHandler.sendEmptyMessage(MESSAGE_CLIPBOARD_DATAIN);
    }
    private void onBufferIn () {
    	int readCount = 0;
    	// Each pushToClipboard overwrites strToPush, so only the last valid item of a batch is
    	// committed. For example, two queued texts leave the second on the clipboard.
    	strToPush = null;
    	while ( true ) {
    		Log.i ( TAG, "on clipboard buffer in - read : " + readCount++ );
        	byte[] in = mBufferIn.get();
        	if ( in == null ) break;
    		pushToClipboard (in);
    		mBufferIn.finGet();
    	}
    	if ( strToPush != null ) {
    		commitToClipboard();
    	}
    }

    private final int PRINT_DATA_LEN = 20;
	private void pushToClipboard(byte[] arrayOfByte) {
		int len = 0;
		if ( arrayOfByte.length < 2 ) {
			Log.w (TAG, "clipboard data from peer is too short : " + arrayOfByte.length);
			return;
		}
		// The length is little-endian: bytes 0x05 0x01 give 1*256+5 = 261 bytes of text starting
		// at index 2.
		len = ((arrayOfByte[1] & 0xFF) * 256) + (arrayOfByte[0] & 0xFF); 
		Log.i (TAG, "pushToClipboard length  : " + len + " bytes");
		// Rejects a length larger than the bytes actually present after the two-byte header.
		if ( len > arrayOfByte.length - 2 ) {
			Log.w (TAG, "clipboard data length from peer exceeds buffer : " + len);
			return;
		}
		Log.d (TAG, "============ push to clipboard [s] =============");
		// Hex dump in rows of 20 bytes. For len 45 that logs rows 0 and 1, then a 5-byte tail as
		// row 2.
		int row = len/PRINT_DATA_LEN;
		String dataHex;
		int i;
		for ( i = 0; i < row; i++){
			dataHex = "";
			for ( int j = 0 ; j < PRINT_DATA_LEN ; j ++ ){
				dataHex += String.format (" 0x%02x", arrayOfByte[i * PRINT_DATA_LEN + j + 2]);
			}
			Log.d (TAG, "data ["+i+"] : " + dataHex);
		}
		row = len%PRINT_DATA_LEN;
		dataHex = "";
		for ( int j = 0 ; j < row ; j ++ ){
			dataHex += String.format (" 0x%02x", arrayOfByte[i * PRINT_DATA_LEN + j + 2]);
		}
		if ( "".equals(dataHex) == false )
			Log.d (TAG, "data ["+i+"] : " + dataHex);
		
		Log.d (TAG, "============ push to clipboard [e] =============");
		
		String parsed;
		try {
			parsed = new String (arrayOfByte, 2, len, "UTF-8");
		} catch ( UnsupportedEncodingException e2 ) {
			e2.printStackTrace();
			Log.w (TAG, "failed to parse string data from peer");
			return;
		}

		Log.d (TAG, "String parsed : " + parsed);
		strToPush = parsed; // and commit
	}
	private void commitToClipboard()
	{
		Log.i (TAG, "String for pushing to clipboard : " + strToPush);

		// The block is armed before setPrimaryClip so the listener callback for this write is
		// swallowed. The 500 ms timeout clears it if no callback arrives.
		mHandler.removeMessages (MESSAGE_LISTENER_BLOCK_TIMEOUT);
		mListenerBlocked = true;
		mHandler.sendEmptyMessageDelayed(MESSAGE_LISTENER_BLOCK_TIMEOUT, LISTENER_BLOCK_TIMEOUT_VALUE);

		ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		
		ClipData clip = ClipData.newPlainText("BluetoothUhidService", strToPush);
		clipboard.setPrimaryClip(clip);

	}

	private void onClipboardChanged() {
		// A nonzero count means an earlier item is still queued, so this change is dropped rather
		// than queued behind it.
		if ( mBufferOut.count != 0 ) {
			Log.w (TAG, "Clipboard Data not sent yet - return" );
		}
		else {
			String text = "";
			try {
				text = paste(true);
			} catch (Exception e) {
				Log.w (TAG, "Error to paste clipboard :\n" + e );
			}
			if ( text == null || text.length() <= 0 ){
				Log.i (TAG, "onClipboardChanged - no clip data");
			}
			else {
				sendClipboardData (text);
			}
		}
	}
	
	private void sendClipboardData (String writeString) {
		byte[] data;
		try {
			data = writeString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.w (TAG, "Failed to encode clipboard string - " + writeString);
			return;
		}
		int len = data.length;
		
		// Payloads over 4093 encoded bytes are dropped without sending.
		if ( len > 4093){
			Log.w (TAG, "Clipboard data is too big" + len);
			return;
		}

		Log.d (TAG, "send clipboard data");
		byte[] out = mBufferOut.put();
		// The frame is path tag, length low byte, length high byte, then the UTF-8 bytes. For
		// example, 300 bytes gives 44 and 1.
		out[0] = PathPriority.CB_PATH;
		out[1] = (byte) (len%256);// len - low byte
		out[2] = (byte) (len/256);// len - high byte
		System.arraycopy(data, 0, out, 3, len);
		mBufferOut.finPut(false);

	}
	
    private String paste(boolean preserveStyleTags) throws Exception {
    	boolean CAPP_CLIPTRAY = true;
    	StringBuilder returnValue = new StringBuilder();
        ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
 
        if (clip != null) {
        	boolean first = false;
    		boolean htmlClipData = clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
    		boolean imgClipData = clip.getDescription().hasMimeType("vnd.android.cursor.item/vnd.com.lge.cliptray.image");

            for (int i = 0; i < clip.getItemCount(); i++) {
            	
            	// Skip the text data clips if there is (HTML+text) data received from ClipTray.
            	if (CAPP_CLIPTRAY && (htmlClipData && i == 0) && clip.getItemCount() > 1 
				 			  || (imgClipData && clip.getItemAt(i).getUri() != null)) {
            		continue;
            	}
            	
            	CharSequence sequence = (preserveStyleTags) 
                    ? clip.getItemAt(i).coerceToStyledText(mContext) : clip.getItemAt(i).coerceToText(mContext);
            	
                // Applies only when styles are not kept; onClipboardChanged always passes true.
                if (!preserveStyleTags && sequence instanceof Spanned) {
                    //removed styled text
                    sequence = sequence.toString();
                }
                if (sequence != null) {
	                // Items after the first are separated by a newline, and null items add
	                // nothing.
	                if (first) {
	                	// make a new paragraph when the data is multiple 
	                    returnValue.append("\n");
	                }					
	                first = true;
	                returnValue.append(sequence);
                }
            }
        }
        Log.i (TAG, "clipboard data : ");

		Log.i (TAG, returnValue.toString());
        return returnValue.toString();
    }
}
