/*
 * Runs one serial packet session over a Bluetooth or TCP socket for VPInputService. The start
 * methods ask SPPSockManagerV05 to open a server or client connection, and its callback builds a
 * StreamThread pair once the socket is up. The input thread hands each incoming header byte and
 * the stream to SPPBufferManager, while its paired output thread drains SPPBufferManager's
 * outgoing queues to the socket and streams shortcut icons specially. Both threads and the start
 * and finish methods share mBTState, which gates every stream loop and decides whether a failure
 * reports onError. A Handler turns queued messages into heartbeat packets, input-mode
 * notifications, integer sends and shortcut launches.
 */
package com.lge.vpinput;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SPPPacketManager {

    /**
     * Values 1-9 are msg.what codes dispatched by mHandler; ON_COMMAND_RECEIVED and
     * BT_CONNECTION_TIMEOUT are the only ones removeAllMessages clears.
     */
    static final int ON_COMMAND_RECEIVED = 1;
    static final int BT_CONNECTION_TIMEOUT = 2;
    static final int BT_SEND_NULL_PACKET = 3;
    static final int BT_NO_SEND_NULL_PACKET = 4;
    static final int MESSAGE_RELEASE_TRASH = 5;

    static final int MESSAGE_ENTER_INPUT_MODE = 6;
    static final int MESSAGE_INPUT_MODE_RELEASED = 7;

    static final int MESSAGE_SEND_INT = 8;
    static final int MESSAGE_LAUNCH_SHORTCUT = 9;

    static final int INTERVAL_RELEASE_INPUT_MODE = 1000;
    /**
     * Period in milliseconds between heartbeat null packets while BT_SEND_NULL_PACKET keeps
     * re-posting itself.
     */
    static final int NULL_PACKET_INTERVAL = 500;

    private static final String TAG = "LGVPInputPacketM";
    /**
     * Compile-time gates for logging; D guards the debug and most info logs, V the thread-start
     * and notify logs.
     */
    private static final boolean D = true;
    private static final boolean I = true;
    private static final boolean W = true;
    private static final boolean V = true;

    private static final boolean TEST = false;
    public static final int HEADER_SHORTCUT = 0x07;
    /**
     * First byte of an outgoing command that checkBigData intercepts, streaming all shortcut icons
     * instead of writing the packet as is.
     */
    public static final int HEADER_SHORTCUT_ICON = 0x08;
    public static final int HEADER_SCREEN_SHOT = 9;

    /**
     * Lifecycle held in mBTState: start methods set STARTING, connect callbacks set WORKING,
     * failures set ERROR and finishSession sets IDLE; the stream loops also accept CONNECTED,
     * which this class never assigns.
     */
    enum STATE {
        STATE_IDLE, STATE_STARTING, STATE_CONNECTED, STATE_WORKING, STATE_ERROR
    }

    /**
     * Used for Bluetooth and Wi-Fi sessions alike and read by both stream threads; the start
     * methods reset it only when it is ERROR.
     */
    private STATE mBTState = STATE.STATE_IDLE;
    private STATE mWifiState = STATE.STATE_IDLE;

    enum STREAM_TYPE {
        STREAM_IN, STREAM_OUT
    }

    /**
     * Input-side thread of the live session; it owns its output thread through mStreamOutput, so
     * releasing it releases both.
     */
    private StreamThread mBTStreamThread = null;

    /**
     * True after a server start succeeds, false after a client start succeeds.
     */
    boolean mIsServer = false;
    SPPBufferManager mBufferManager;

    VPInputService mService;

    /**
     * Created with no looper argument, so it runs on the looper of the thread constructing this
     * object; the constructor also passes it to SPPBufferManager.
     */
    Handler mHandler = new Handler() {
        // Single result holder reused by every onCommandReceived call; handler messages run one at
        // a time on one thread, so those calls never overlap.
        CommandRet ret = new CommandRet();

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ON_COMMAND_RECEIVED: {
                onCommandReceived();
                break;
            }
            case BT_CONNECTION_TIMEOUT: {
                mSockManager.finishSock();
                break;
            }
            // Heartbeat: sends one null packet and re-posts itself every NULL_PACKET_INTERVAL ms,
            // repeating until BT_NO_SEND_NULL_PACKET removes the pending post.
            case BT_SEND_NULL_PACKET: {
                if (D)
                    Log.d(TAG, "Send null");
                mBufferManager.sendNull();
                sendEmptyMessageDelayed(BT_SEND_NULL_PACKET, NULL_PACKET_INTERVAL);
                break;
            }
            case BT_NO_SEND_NULL_PACKET: {
                if (D)
                    Log.d(TAG, "Stop null");
                // Removing the queued BT_SEND_NULL_PACKET breaks the self-repost chain.
                this.removeMessages(BT_SEND_NULL_PACKET);
                break;
            }
            case MESSAGE_ENTER_INPUT_MODE: {
                if (D)
                    Log.i(TAG, "Enter input mode");
                mService.onInputMode(true);
                break;
            }
            case MESSAGE_INPUT_MODE_RELEASED: {
                if (D)
                    Log.i(TAG, "input mode released");
                mService.onInputMode(false);
                break;
            }
            case MESSAGE_RELEASE_TRASH: {
                if (D)
                    Log.d(TAG, "release input mode");
                mService.inputCleanUp();
                break;
            }
            case MESSAGE_SEND_INT: {
                // Packs msg.arg2 little-endian by repeated division, e.g. 0x01020304 gives 04 03
                // 02 01; division truncates toward zero, so -1 gives FF 00 00 00 rather than FF FF
                // FF FF.
                byte[] dataArr = new byte[4];
                int data = msg.arg2;
                if (D)
                    Log.d(TAG, "send int : " + data);
                dataArr[0] = (byte) data;
                data /= 0x100;
                dataArr[1] = (byte) data;
                data /= 0x100;
                dataArr[2] = (byte) data;
                data /= 0x100;
                dataArr[3] = (byte) data;

                // arg1 is passed through to sendData together with the 4-byte payload.
                mBufferManager.sendData(msg.arg1, dataArr, 4);
                break;
            }
            case MESSAGE_LAUNCH_SHORTCUT: {
                // arg1 identifies the shortcut handed to launchApplication.
                VPInputShortcut.launchApplication(mService, msg.arg1);
            }
            }
        }

        // Pulls the next received command from the buffer manager into the shared ret holder and
        // logs it.
        void onCommandReceived() {
            mBufferManager.getCommand(ret);
            if (D)
                Log.d(TAG, "ON_COMMAND_RECEIVED : " + ret.command);
            switch (ret.command) {

            }
        }
    };
    private SPPSockManagerV05 mSockManager;

    public SPPPacketManager(VPInputService context, SockConnectionCallback cb) {
        // mSockManagerCallback is already set here because field initializers run before the
        // constructor body.
        mSockManager = new SPPSockManagerV05(context, mSockManagerCallback);
        mBTSockConnectionCallback = cb;
        mBufferManager = new SPPBufferManager(this.mHandler, context);
        mService = context;
    }

    /**
     * Hands a fixed 3-byte command to the buffer manager.
     */
    void sendTestCommand() {
        Log.w(TAG, "send test command");
        byte[] command = { 1, 2, 3 };
        mBufferManager.sendCommand(command, 3);
    }

    /**
     * Milliseconds the output thread sleeps after a pass in which no queue had data; startClient
     * lowers it to 10 and nothing in this class raises it back.
     */
    int mOutStreamDuration = 200;

    /**
     * A socket-backed input thread builds its own STREAM_OUT partner from the socket's output
     * stream and starts that partner only after confirming the session is WORKING.
     */
    private class StreamThread extends Thread {
        /**
         * Set by releaseThread and checked by every stream loop; a read already blocked in
         * doInStream exits only when the socket is closed.
         */
        boolean mReleased = false;

        private final InputStream mInStream;
        private final OutputStream mOutStream;

        private StreamThread mStreamOutput;


        private final STREAM_TYPE mSTREAM_TYPE;
        BluetoothSocket mBtSocket;
        BluetoothDevice mDevice;
        int mPathId;
        Socket mSocket;

        StreamThread(BluetoothSocket socket, int pathId) {
            mBtSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                tmpIn = null;
                tmpOut = null;
                // ERROR makes run skip streaming; the output partner is still built, with a null
                // stream.
                mBTState = STATE.STATE_ERROR;
                mBTSockConnectionCallback.onError();
            } 

            mPathId = pathId;
            mInStream = tmpIn;
            // The input thread never writes; all output goes through mStreamOutput.
            mOutStream = null;
            mDevice = socket.getRemoteDevice();            
            mStreamOutput = new StreamThread(tmpOut, pathId);               

            mSTREAM_TYPE = STREAM_TYPE.STREAM_IN;
        }

        StreamThread(Socket socket, int pathId) {
            mSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                tmpIn = null;
                tmpOut = null;
                // As for Bluetooth, ERROR makes run skip streaming.
                mBTState = STATE.STATE_ERROR;
                mBTSockConnectionCallback.onError();
            } 

            mPathId = pathId;
            mInStream = tmpIn;
            mOutStream = null;
            mStreamOutput = new StreamThread(tmpOut, pathId);               

            mSTREAM_TYPE = STREAM_TYPE.STREAM_IN;
        }

        /**
         * Output-only thread: it holds no socket, so releasing it only sets mReleased.
         */
        StreamThread(OutputStream outstream, int pathId) {            
            mOutStream = outstream;
            mSTREAM_TYPE = STREAM_TYPE.STREAM_OUT;
            mInStream = null;
            mStreamOutput = null;
            mPathId = pathId;
        }

        /**
         * synchronized because notify() requires holding this object's monitor and would otherwise
         * throw IllegalMonitorStateException.
         */
        synchronized void notifyThread() {
            if (V) {
                if (mSTREAM_TYPE == STREAM_TYPE.STREAM_OUT)
                    Log.i(TAG, "notifyThread on " + "Out Stream Thread");
                else
                    Log.i(TAG, "notifyThread on " + "In Stream Thread");
            }
            notify();
        }

        /**
         * Returns true when the packet's first byte marks a request this method answers itself, so
         * the caller skips its plain write; only HEADER_SHORTCUT_ICON is handled.
         */
        private boolean checkBigData(byte[] data) throws IOException {
            
            switch (data[0] & 0xff) {                
            case HEADER_SHORTCUT_ICON: {

                Log.i(TAG, "checkBigData - shortcut icon requested");
                ShortcutResult[] shortcut = VPInputShortcut
                        .onRequestIcons(mService);                
                int i;
                int count = 0;
                // clearIcons is called on every icon request, including those that return early
                // below.
                VPInputShortcut.clearIcons();


              // A null list, or one with zero non-null entries, returns true with nothing written,
              // so the request is consumed without a reply.
              if (shortcut == null) {
                  Log.w(TAG, "Shortcut icon requested but null!!");
                    return true;
                }


                for (i = 0; i < shortcut.length; i++) {
                    if (shortcut[i] != null)
                        count++;
                }

                Log.i(TAG, "Short count : " + count);

                if (count == 0)
                    return true;

                
                // Scratch buffer reused for the header, index bytes, size fields and bitmap
                // chunks; it must hold at least 8 bytes.
                byte[] bmp = new byte[VPInputShortcut.BITMAP_PAYLOAD_SIZE];

                
                // Header: 0x08, payload length 2 as little-endian bytes 1-2, then the icon count
                // little-endian; for 3 icons the bytes are 08 02 00 03 00.
                bmp[0] = HEADER_SHORTCUT_ICON;
                bmp[1] = 2;// data length (total)
                bmp[2] = 0;
                bmp[3] = (byte) (count % 256);
                bmp[4] = (byte) (count / 256);            

                mOutStream.write(bmp, 0, 5);

                for (i = 0; i < shortcut.length; i++) {
                    if (shortcut[i] != null) {

                        // Each icon is preceded by one byte with its array index, so skipped null
                        // slots do not shift the indexes of later icons.
                        bmp[0] = (byte) i;
                        mOutStream.write(bmp, 0, 1);

                        
                        int bitmapLength = shortcut[i].getBitmapLength(bmp, true);                        

                        Log.i(TAG, "Short cut " + i + " length : "
                                + bitmapLength);
                        
                        shortcut[i].mBitmap.getBitmap().getWidth();

                        // An empty bitmap leaves only the index byte on the wire for that slot.
                        if (bitmapLength <= 0)
                            continue;

                        shortcut[i].getBitmapWidthHeight(bmp, 4);                        
                        // Writes bmp[0..7] after getBitmapLength and getBitmapWidthHeight(bmp, 4)
                        // have been given the buffer.
                        mOutStream.write(bmp, 0, 8);

                        int pos = 0;
                        int writeResult = 0;
                        
                        while (pos < bitmapLength) {
                            
                            // Once a chunk has advanced pos, a later zero return throws instead of
                            // looping without progress.
                            if (pos > 0 && writeResult == 0)
                                throw new RuntimeException("bitmap length is too big");
                            writeResult = shortcut[i].getBitmap(bmp, pos, true);
                            // only 3 bytes are written for every 4 counted by getBitmap
                            mOutStream.write(bmp, 0, writeResult * 3 / 4); 
                            // pos advances by the counted length, not the bytes written: a return
                            // of 400 writes 300 bytes and moves pos by 400.
                            pos += writeResult;
                            if (D)
                                Log.d(TAG, "bitmap written : " + writeResult
                                        + " pos : " + pos);

                        }                                                
                    }
                }
                return true;
            }
            default:
                return false;
            }
        }

        /**
         * Like getAndSend, but first lets checkBigData answer icon requests; finGet runs in both
         * cases, so the entry is consumed either way unless a write throws.
         */
        boolean getAndSendCommand(Buffer buffer) throws IOException {
            byte[] data = buffer.get();
            if (data == null)
                return false;

            if (!checkBigData(data)) {
                int len = (data[2] & 0xff) * 0x100 + (data[1] & 0xff);
                mOutStream.write(data, 0, len + 3);
            }

            buffer.finGet();
            return true;
        }

        /**
         * Returns false when the buffer has nothing ready, which doOutStream uses to decide
         * whether to sleep.
         */
        boolean getAndSend(Buffer buffer) throws IOException {
            byte[] data = buffer.get();
            if (data == null)
                return false;

            if (D)
                Log.d(TAG, "getAndSend()");

            // Length is little-endian in bytes 1-2 and excludes the 3-byte header: bytes 05 01
            // give 261, so 264 bytes are written; finGet is reached only after the write returns.
            int len = (data[2] & 0xff) * 0x100 + (data[1] & 0xff);
            mOutStream.write(data, 0, len + 3);
            buffer.finGet();
            return true;
        }

        void doOutStream() {
            // Only path id PATH_BT is accepted; the loops below also require it, so any other id
            // throws before streaming starts.
            if (mPathId != PathPriority.PATH_BT) {
                Log.w(TAG, "error! path Id is wrong : " + mPathId);
                throw new RuntimeException("PathIdIsNotCorrect");
            }
            
            // Outer loop keeps the thread alive while the session is WORKING or CONNECTED; the
            // inner loop sends only while WORKING.
            while (!mReleased && mPathId == PathPriority.PATH_BT &&
                    (mBTState == STATE.STATE_WORKING ||
                     mBTState == STATE.STATE_CONNECTED)) {
                while (!mReleased && mPathId == PathPriority.PATH_BT &&
                        mBTState == STATE.STATE_WORKING) {

                    try {

                        boolean wroteData = false;
                        // Uhid data has priority: whenever it wrote, the pass restarts, so the
                        // other queues wait until it is empty.
                        wroteData = getAndSend(mBufferManager.mUhidData);                                                
                        if (wroteData)
                            continue;

                        // Each remaining queue is tried once per pass, since the call sits left of
                        // ||; wroteData stays true once any of them sent.
                        wroteData = getAndSend(mBufferManager.mUhidFD) || wroteData;
                        wroteData = getAndSendCommand(mBufferManager.mCommandOut) || wroteData;
                        wroteData = getAndSend(mBufferManager.mClipOut) || wroteData;

                        // Sleeps only after a pass with no data at all, so the delay never holds
                        // back a queue that has data.
                        if (!wroteData) {
                            try {
                                Thread.sleep(mOutStreamDuration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        if (mPathId == PathPriority.PATH_BT) {
                            Log.w(TAG,
                                    "BT output stream write fail - state : "
                                            + mBTState, e);

                            // IDLE means finishSession closed the socket on purpose, so no error
                            // is reported; otherwise the session becomes ERROR, which also ends
                            // the outer loop.
                            if (mBTState != STATE.STATE_IDLE) {                                
                                mBTState = STATE.STATE_ERROR;
                                mBTSockConnectionCallback.onError();                                
                            }
                        }

                        break;
                    }
                }

                if (mPathId == PathPriority.PATH_BT)
                    Log.i(TAG, "Out of loop - BT OutStream, STATE : "
                            + mBTState);
            }
        }

        /**
         * Reads one header byte at a time and hands it with the stream to putStreamForHeader; read
         * blocks until data arrives or the socket closes.
         */
        void doInStream() {

            while (!mReleased && mPathId == PathPriority.PATH_BT &&
                    (mBTState == STATE.STATE_WORKING
                    || mBTState == STATE.STATE_CONNECTED)) {
                while (!mReleased && mPathId == PathPriority.PATH_BT &&
                        mBTState == STATE.STATE_WORKING) {

                    int firstByte;

                    try {
                        firstByte = mInStream.read();
                        // End of stream is treated as a read failure, so the peer closing the
                        // socket goes through the same error path.
                        if (firstByte == -1)
                            throw new IOException();


                        mBufferManager
                                .putStreamForHeader(firstByte, mInStream);
                    } catch (IOException e) {
                        if (mPathId == PathPriority.PATH_BT) {
                            Log.e(TAG, "BT input staream read fail", e);

                            if (mBTState != STATE.STATE_IDLE) {                              
                                mBTState = STATE.STATE_ERROR;
                                mBTSockConnectionCallback.onError();
                            }
                        }
                        break;
                    }                   
                }

                if (mPathId == PathPriority.PATH_BT)
                    Log.i(TAG, "Out of loop - BT InStream, STATE : "
                            + mBTState);
            }
        }

        /**
         * Closing the socket is what unblocks doInStream's read, since mReleased is seen only at
         * the next loop check; the output partner is released too and dropped.
         */
        synchronized void releaseThread() {

            mReleased = true;
            notifyThread();

            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Wifi socket thread - exception on close : " + mSTREAM_TYPE, e);
                } 
            }
            
            if (mBtSocket != null) {
                try {
                    mBtSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Bt socket thread - exception on close : " + mSTREAM_TYPE, e);
                } 
            }

            if (mStreamOutput != null) {
                mStreamOutput.releaseThread();
                mStreamOutput = null;
            }
            
            mDevice = null;
        }

        @Override
        public void run() {
            if (V)
                Log.i(TAG, "run WalkieTalkieThread, mSTREAM_TYPE : "
                        + mSTREAM_TYPE + ", PathId : " + mPathId + ", bt state : " + mBTState);
            if (mSTREAM_TYPE == STREAM_TYPE.STREAM_OUT) {                
                doOutStream();                
            } else {
                // Streams only if not yet released and still WORKING; onStart gets mDevice, which
                // is null for Wi-Fi sockets, before the output partner starts.
                if (!mReleased && mPathId == PathPriority.PATH_BT && mBTState == STATE.STATE_WORKING) {
                    mBTSockConnectionCallback.onStart(mDevice);                    
                    mStreamOutput.start();
                    doInStream();
                }
            }

        }

    }

    SockConnectionCallback mBTSockConnectionCallback;

    /**
     * Sets IDLE before closing the socket, so the stream-thread failures that follow do not report
     * onError.
     */
    public synchronized void finishSession() {
        removeAllMessages();
        
        mBTState = STATE.STATE_IDLE;
        mSockManager.finishSock();
    }

    /**
     * From ERROR, first shuts down Bluetooth and the old threads; if doBTServer then fails it
     * returns false and the state stays IDLE from that reset.
     */
    public synchronized boolean startServer() {
        if (D)
            Log.d(TAG, "startServer");

        if (mBTState == STATE.STATE_ERROR) {
            mBTState = STATE.STATE_IDLE;
            mSockManager.finishBT();

            if (mBTStreamThread != null) {
                mBTStreamThread.releaseThread();
                mBTStreamThread = null;
            }
        }

        if (mSockManager.doBTServer()) {            
            mBTState = STATE.STATE_STARTING;
            mIsServer = true;
        } else
            return false;

        return true;
    }

    public synchronized boolean startClient(BluetoothDevice device) {

        if (D)
            Log.d(TAG, "startClient");

        if (mBTState == STATE.STATE_ERROR) {
            mBTState = STATE.STATE_IDLE;
            mSockManager.finishBT();
            if (mBTStreamThread != null) {
                mBTStreamThread.releaseThread();
                mBTStreamThread = null;

            }
        }

        // Shortens the output thread's idle sleep from 200 to 10 ms.
        mOutStreamDuration = 10;

        // doBTClient runs only if setBTDevice succeeds; the 20000 ms timeout then calls finishSock
        // unless onBTConnected removes it first.
        if (mSockManager.setBTDevice(device) && mSockManager.doBTClient()) {
            mHandler.sendEmptyMessageDelayed(BT_CONNECTION_TIMEOUT, 20000);
        } else
            return false;

        mBTState = STATE.STATE_STARTING;
        mIsServer = false;

        return true;
    }

    /**
     * Callbacks from SPPSockManagerV05 that create or tear down the stream threads; the connect
     * handlers set WORKING before starting the thread so its run check passes.
     */
    SPPSockManagerV05.SockManagerCallback mSockManagerCallback = new SPPSockManagerV05.SockManagerCallback() {
        @Override
        public void onBTConnected(BluetoothSocket sock) {            
            mHandler.removeMessages(BT_CONNECTION_TIMEOUT);
            mBTState = STATE.STATE_WORKING;            
            mBTStreamThread = new StreamThread(sock, PathPriority.PATH_BT);
            mBTStreamThread.start();
        }

        @Override
        public void onBTError() {
            // Releases the threads before marking ERROR and reporting it.
            if (mBTStreamThread != null) {
                mBTStreamThread.releaseThread();
                mBTStreamThread = null;                
            }
            mBTState = STATE.STATE_ERROR;
            mBTSockConnectionCallback.onError();

        }

        @Override
        public void onBTDisconnected() {
        }

        @Override
        public void onWifiConnected(Socket sock) {
                  mBTState = STATE.STATE_WORKING;            
                  // A Wi-Fi socket is also given PATH_BT, which the stream loops require; no
                  // connection timeout is pending for Wi-Fi starts.
                  mBTStreamThread = new StreamThread(sock, PathPriority.PATH_BT);
                  mBTStreamThread.start();
        }
        @Override
        public void onWifiError() {
            if (mBTStreamThread != null) {
                mBTStreamThread.releaseThread();
                mBTStreamThread = null;
            }
            mBTState = STATE.STATE_ERROR;
            mBTSockConnectionCallback.onError();
        }

    };

    synchronized boolean startWifiServer() {
        if (D)
            Log.d(TAG, "startWifiServer");

        // Unlike the Bluetooth starts, recovery from ERROR here calls finishSock instead of
        // finishBT.
        if (mBTState == STATE.STATE_ERROR) {
            mBTState = STATE.STATE_IDLE;
            mSockManager.finishSock();
            if (mBTStreamThread != null) {
                mBTStreamThread.releaseThread();
                mBTStreamThread = null;

            }
        }
        
        if (mSockManager.doWifiServer()) {            
            mBTState = STATE.STATE_STARTING;
            mIsServer = true;
        } else
            return false;

        return true;
    }

    /**
     * Same flow as startWifiServer but connecting as a client to address, with no connection
     * timeout.
     */
    synchronized boolean startWifiClient(String address) {

        if (D)
            Log.d(TAG, "startWifiServer");

        if (mBTState == STATE.STATE_ERROR) {
            mBTState = STATE.STATE_IDLE;
            mSockManager.finishSock();
            if (mBTStreamThread != null) {
                mBTStreamThread.releaseThread();
                mBTStreamThread = null;

            }
        }

        if (mSockManager.doWifiClient(address)) {            
            mBTState = STATE.STATE_STARTING;
            mIsServer = false;
        } else
            return false;

        return true;
    }

    /**
     * Clears only command and timeout messages; a running null-packet heartbeat keeps going.
     */
    void removeAllMessages() {
        mHandler.removeMessages(ON_COMMAND_RECEIVED);
        mHandler.removeMessages(BT_CONNECTION_TIMEOUT);
    }
}
