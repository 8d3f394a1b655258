/*
 * Runs one Bluetooth RFCOMM link and one TCP link, each on its own worker thread, and reports
 * their outcomes through SockManagerCallback. A Bluetooth client needs a device from setBTDevice
 * or setBTAddr before doBTClient, while doBTServer needs none. The Bluetooth and Wifi states are
 * kept apart in mBTSTATE and mWifiSTATE, which both the caller-side methods and the worker threads
 * write. Each start method needs its state to be IDLE. finishBT, finishWifi and finishSock stop
 * the workers by closing their sockets, which unblocks connect or accept, and then reset the state
 * to IDLE.
 */
package com.lge.vpinput;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

public final class SPPSockManagerV05 {
    private static final boolean V = true;
    private static final boolean D = true;
    private static final boolean I = true;
    private static final boolean W = true;
    private static final String TAG = "LGVPInputSockM";

    /**
     * Both the client and server threads parse this string into mUUID before they create a socket,
     * so both ends of a link use the same service UUID.
     */
    static final String DEFAULT_UUID_STR = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Written by the worker threads each time they create a socket.
     */
    private UUID mUUID = null;
    private static final String SOCK_NAME = "LGEBluetoothUhidSock";

    /**
     * State of each link. IDLE is the only state from which a new Bluetooth or Wifi link may be
     * started. finishBT returns the Bluetooth state to IDLE, and finishWifi the Wifi state.
     */
    enum SOCK_STATE {
        IDLE,
        LISTEN,
        CONNECTING,
        CONNECTED,
        ERROR
    };
    /**
     * The start and setter methods require mROLE to be NONE, and finishSock resets it to NONE.
     */
    enum SOCK_ROLE {
        NONE,
        SERVER,
        CLIENT
    };

    /**
     * All methods are called on the worker threads, not on the thread that called the start
     * method.
     */
    interface SockManagerCallback {
        void onWifiError();

        void onBTError();

        void onBTDisconnected();

        void onBTConnected(BluetoothSocket sock);

        void onWifiConnected(Socket sock);
    }

    /**
     * Every start method refuses to run while this is null.
     */
    SockManagerCallback mCallback;
    VPInputService mService;
    /**
     * Written both by the methods below and by the Bluetooth worker threads.
     */
    SOCK_STATE mBTSTATE = SOCK_STATE.IDLE;
    SOCK_STATE mWifiSTATE = SOCK_STATE.IDLE;
    SOCK_ROLE mROLE = SOCK_ROLE.NONE;
    /**
     * Target for doBTClient; it can be replaced only while Bluetooth is IDLE and the role is NONE.
     */
    BluetoothDevice mBTDevice;

    SPPSockManagerV05(SockManagerCallback callback) {
        mCallback = callback;
    }

    SPPSockManagerV05(VPInputService service, SockManagerCallback callback) {
        mCallback = callback;
        mService = service;
    }

    /**
     * Current workers, kept so the finish methods can stop them; null when none was started or
     * after a finish.
     */
    BTClientThread mBTClientThread;
    BTServerThread mBTServerThread;
    WifiThread mWifiThread;

    /**
     * Returns false and changes nothing unless a device and a callback are set, Bluetooth is IDLE
     * and the role is NONE. It sets CONNECTING before starting the thread, so a second call fails
     * at once.
     */
    boolean doBTClient() {
        boolean ret = false;
        if (mBTDevice == null || mCallback == null || mBTSTATE != SOCK_STATE.IDLE || mROLE != SOCK_ROLE.NONE) {
            Log.w(TAG, "doBTClient - fail, mBTDevice : " + mBTDevice + ", mCallback : " + mCallback + ", mBTSTATE : " + mBTSTATE)	;
        } else {
            ret = true;
            mBTSTATE = SOCK_STATE.CONNECTING;
            mBTClientThread = new BTClientThread(mBTDevice);
            mBTClientThread.start();
        }
        return ret;
    }

    /**
     * Sets LISTEN before starting the thread, because the server thread quits as soon as it sees
     * any other state.
     */
    boolean doBTServer() {
        boolean ret = false;
        if (mCallback == null || mBTSTATE != SOCK_STATE.IDLE || mROLE != SOCK_ROLE.NONE) {
            Log.w(TAG, "doBTServer - fail, mCallback : " + mCallback + ", mBTSTATE : " + mBTSTATE)	;
        } else {
            ret = true;
            mBTSTATE = SOCK_STATE.LISTEN;
            mBTServerThread = new BTServerThread();
            mBTServerThread.start();
        }

        return ret;
    }

    /**
     * Accepts null, but doBTClient then refuses to start.
     */
    boolean setBTDevice(BluetoothDevice device) {
        boolean ret = false;
        if (mBTSTATE == SOCK_STATE.IDLE && mROLE == SOCK_ROLE.NONE) {
            mBTDevice = device;
            ret = true;
        }
        return ret;
    }

    /**
     * Builds the device from the address through the default adapter.
     */
    boolean setBTAddr(String address) {
        boolean ret = false;
        if (mBTSTATE == SOCK_STATE.IDLE && mROLE == SOCK_ROLE.NONE) {
            if (D) Log.d(TAG, "setBTAddr() " + address);
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            mBTDevice = ba.getRemoteDevice(address);
            ret = true;
        }
        return ret;
    }

    /**
     * Closes the sockets of whichever worker exists so that a blocked connect or accept throws.
     * The state returns to IDLE at once, without waiting for the thread to end.
     */
    void finishBT() {
        if (I) Log.i(TAG, "finishBT()");
        if (mBTClientThread != null) {
            mBTClientThread.stopClientThread();
            mBTClientThread = null;
        }

        if (mBTServerThread != null) {
            mBTServerThread.stopServerThread();
            mBTServerThread = null;
        }

        mBTSTATE = SOCK_STATE.IDLE;
    }

    /**
     * Stops Bluetooth first, then clears the role, then stops Wifi.
     */
    void finishSock() {
        if (I) Log.i(TAG, "finishSock()");
        finishBT();
        mROLE = SOCK_ROLE.NONE;

        finishWifi();
    }

    void finishWifi() {
        if (mWifiThread != null) {
            mWifiThread.stopWifiThread();
            mWifiThread = null;
        }
        mWifiSTATE = SOCK_STATE.IDLE;
    }

    /**
     * Starts a listener on port 6543. mWifiSTATE becomes LISTEN only once the worker has opened
     * the port.
     */
    boolean doWifiServer() {
        boolean ret = true;
        if(mCallback == null || mWifiSTATE != SOCK_STATE.IDLE){
            Log.w(TAG, "doWifiServer - fail, mCallback : " + mCallback + ", mWifiSTATE : " + mWifiSTATE);
            ret = false;
        } else {
            mWifiThread = new WifiThread(true,6543, null);
            mWifiThread.start();
        }
        return ret;
    }

    /**
     * A null ip makes the worker fall back to its fixed default address.
     */
    boolean doWifiClient(String ip) {
        boolean ret = false;
        if(mCallback == null || mWifiSTATE != SOCK_STATE.IDLE){
            Log.w(TAG, "doWifiServer - fail, mCallback : " + mCallback + ", mWifiSTATE : " + mWifiSTATE);
        } else {
            ret = true;
            mWifiSTATE = SOCK_STATE.CONNECTING;
            mWifiThread = new WifiThread(false,6543,ip);
            mWifiThread.start();
        }
        return ret;
    }

    /**
     * Turns the adapter on if needed, waits until it is on, then retries connect on a fresh socket
     * until it connects or is stopped.
     */
    private class BTClientThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mClientSocket = null;

        /**
         * Set by stopClientThread from the caller's thread, and checked by both wait loops.
         */
        private boolean mFinished = false;
        boolean mReconnect = false;

        public BTClientThread(BluetoothDevice device) {
            setName("MusicShareBTClientThread");
            mDevice = device;
        }

        public void run() {
            Log.i(TAG, "run ClientThread - reconnect : " + mReconnect);
            try {
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                // enable only starts the switch-on, so the loop below polls every 300 ms until it
                // completes or stopClientThread ends the wait.
                if (!ba.isEnabled()) {
                    ba.enable();
                }

                while (true) {
                    if (mFinished) {
                        Log.w(TAG, "Unexpected state on bt enable waiting " + mBTSTATE);
                        return;
                    }
                    if (ba.isEnabled()) {
                        break;
                    }

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignore) {
                    }
                }

                if (W) Log.w(TAG, "create rfcomm socket for client, uuid : " + DEFAULT_UUID_STR);
                mUUID = UUID.fromString(DEFAULT_UUID_STR);
                mClientSocket = mDevice.createRfcommSocketToServiceRecord(mUUID);
            } catch (IOException se){
                Log.e(TAG, "createRfcommSocketToServiceRecord failed" + mUUID, se);
                mBTSTATE = SOCK_STATE.ERROR;
                mCallback.onBTError();
                return;
            }

            mBTSTATE = SOCK_STATE.CONNECTING;

            // The loop runs while the state stays CONNECTING. A successful connect sets CONNECTED,
            // which ends the loop after a single onBTConnected.
            while(!mFinished && mBTSTATE == SOCK_STATE.CONNECTING && mClientSocket!=null ) {
                try {
                    mClientSocket.connect();
                } catch (IOException e) {
                    // While not stopped, each failure closes the socket, makes a new one and
                    // retries after 700 ms, with no limit. If the thread was stopped, the state
                    // goes to ERROR and onBTError is called; the break then reaches the check
                    // below, which sets IDLE and calls onBTDisconnected, so a stop during connect
                    // reports both.
                    if(!mFinished){
                        Log.i(TAG, "fail on BT client socket connect, retry");
                        Log.w(TAG, "Connection info changed!");
                        try {
                            mClientSocket.close();
                        } catch (IOException ee) {
                            ee.printStackTrace();
                        }

                        mUUID = UUID.fromString(DEFAULT_UUID_STR);
                        try {
                            // If creating the new socket fails, the old closed socket is kept, and
                            // the next connect throws again and retries.
                            mClientSocket = mDevice.createRfcommSocketToServiceRecord(mUUID);
                        } catch (IOException ee) {
                            ee.printStackTrace();
                        }
                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException ee) {
                            ee.printStackTrace();
                        }
                        continue;
                    }else{
                        Log.e(TAG, "fail on BT client socket connect", e);
                        mBTSTATE = SOCK_STATE.ERROR;
                        mCallback.onBTError();
                    }
                    try {
                        if (mClientSocket != null) {
                            mClientSocket.close();
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "exception on close on exception of BT client socket " +
                                "connect", ex);
                    }catch(Exception ex){
                        Log.e(TAG, "exception on close on exception of BT client socket " +
                                "connect", ex);
                    }
                    break;
                } catch(Exception e){
                    Log.e(TAG, "fail on BT client socket connect", e);
                    break;
                }

                mBTSTATE = SOCK_STATE.CONNECTED;
                mCallback.onBTConnected(mClientSocket);
                Log.i(TAG, "BTClientThread connected");
            }

            if (D) Log.d(TAG, "Client thread loop out, state - " + mBTSTATE);
            // After a successful connect the thread ends in CONNECTED, and the socket handed to
            // onBTConnected stays referenced here so that stopClientThread can still close it.
            if(mBTSTATE != SOCK_STATE.CONNECTED) {
                mBTSTATE = SOCK_STATE.IDLE;
                mCallback.onBTDisconnected();
            }

        }

        /**
         * Sets the flag before closing, so the connect that throws because of the close sees the
         * stop and does not retry.
         */
        public void stopClientThread() {
            mFinished = true;
            if (mClientSocket != null) {
                try {
                    mClientSocket.close();
                    mClientSocket = null;
                } catch (IOException e) {
                    Log.e(TAG, "closing BT client socket fail!", e);
                }
            }
        }
    }

    /**
     * Runs both roles: the group owner opens a ServerSocket and accepts one peer, and the other
     * side connects as a client.
     */
    private class WifiThread extends Thread {
        String mAddress;
        private ServerSocket mServerSocket;
        private Socket mSocket;
        private boolean mIsGroupOwner = false;
        boolean mFinished = false;
        String mRole;
        int mPort;

        public WifiThread(boolean isOwner, int port, String address) {
            mIsGroupOwner = isOwner;
            mAddress = address;
            mPort = port;

            if(isOwner) {
                mRole = "ServerThread";
            }
            else {
                mRole = "ClientThread";
            }
            setName(mRole);
        }

        public void run() {
            Log.i(TAG, "run " + mRole + ", mServerSocket : " + mServerSocket  + ", mWifiSTATE : " + mWifiSTATE + ", port : " + mPort);
            // The client first sleeps one second so that the server side has time to open its
            // port.
            if(mIsGroupOwner == false){
                // Wait until port opened for server

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // Retries every 700 ms, each time on a new socket, until connected or
                    // stopped. The second argument to connect is a timeout in milliseconds, so
                    // each attempt can block for up to 6543 ms.
                    while(true){
                        try {
                            mSocket = new Socket();
                            mSocket.bind(null);
                            mSocket.connect((new InetSocketAddress(mAddress != null ? mAddress : "192.168.43.1", mPort)), mPort);
                            break;
                        }catch (IOException e) {
                            if(!mFinished){
                                Log.i(TAG, "fail on Wifi client socket connect, retry");
                                try {
                                    Thread.sleep(700);
                                } catch (InterruptedException ee) {
                                    ee.printStackTrace();
                                }
                                continue;
                            }else{
                                // Stopped: the state stays as finishWifi set it.
                                Log.e(TAG, "fail on Wifi client socket connect", e);
                            }
                            // Stopped during a retry: the socket is closed, onWifiError is
                            // reported and the thread ends.
                            try {
                                if (mSocket != null) {
                                    mSocket.close();
                                    mSocket = null;
                                }
                            } catch (IOException ex) {
                                Log.e(TAG, "IOException on close on exception of Wifi client socket connect", ex);
                            }catch(Exception ex){
                                Log.e(TAG, "exception on close on exception of Wifi client socket connect", ex);
                            }
                            mCallback.onWifiError();
                            return;
                        }
                    }
                    // The socket now belongs to the onWifiConnected receiver, but stopWifiThread
                    // still closes it.
                    mWifiSTATE = SOCK_STATE.CONNECTED;
                    mCallback.onWifiConnected(mSocket);
                    Log.d(TAG, "Wifi client connected");
                } catch(Exception e){
                    Log.e(TAG, "wifi client thread listen fail!", e);
                    mWifiSTATE = SOCK_STATE.ERROR;
                    mCallback.onWifiError();
                    return;
                }
            }
            else{
                // If the port cannot be opened, onWifiError is called and the state does not
                // become LISTEN, so the block below skips accept and the thread just logs its end.
                try {
                    mServerSocket = new ServerSocket(mPort);
                    mWifiSTATE = SOCK_STATE.LISTEN;
                } catch(IOException e){
                    // not to crash when it failed to open port.
                    Log.e(TAG, "fail to open port " + mPort);
                    mCallback.onWifiError();
                }
                try {
                    if (mWifiSTATE == SOCK_STATE.LISTEN && mServerSocket != null) {
                        Log.i(TAG, "do Wifi server accept");
                        mSocket = null;
                        try {
                            // Blocks until a peer connects or stopWifiThread closes the server
                            // socket. The close raises IOException, which is reported as
                            // onWifiError, leaving the state that finishWifi set.
                            mSocket = mServerSocket.accept();
                        } catch (IOException e) {
                            Log.w(TAG, "Wifi Server accept fail! Maybe ServerThread ended.", e);
                            if (!mFinished)
                                mWifiSTATE = SOCK_STATE.ERROR;
                            mCallback.onWifiError();
                            return;
                        }

                        // A single peer is accepted; the server socket stays open until
                        // stopWifiThread.
                        if (mSocket != null) {
                            mWifiSTATE = SOCK_STATE.CONNECTED;
                            mCallback.onWifiConnected(mSocket);
                            Log.d(TAG, "Wifi server connected");
                        }
                    }
                } catch(Exception e){
                    Log.e(TAG, "wifi server thread listen fail!", e);
                    mWifiSTATE = SOCK_STATE.ERROR;
                    mCallback.onWifiError();
                    return;
                }
            }

            Log.i(TAG, "wifi " + mRole + " run end");
        }

        /**
         * Sets the flag first so that the failed accept or connect caused by the closes below is
         * treated as a stop and not as an error.
         */
        public void stopWifiThread() {
            if (D) Log.d(TAG, "Stop wifi "+mRole);
            mFinished = true;

            if (mSocket != null) {
                try {
                    mSocket.close();
                    mSocket = null;
                } catch (IOException e) {
                    Log.e(TAG, "wifi " + mRole + " - exception on close mSocket", e);
                }
            }

            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                    mServerSocket = null;
                } catch (IOException e) {
                    Log.e(TAG, "closing wifi socket fail!", e);
                }
            }
        }
    }

    /**
     * Waits for the adapter, registers an RFCOMM service record under SOCK_NAME and mUUID, accepts
     * one connection and ends.
     */
    private class BTServerThread extends Thread {
        private BluetoothServerSocket mServerSocket;
        private BluetoothSocket mSocket;
        private boolean mFinished = false;

        public BTServerThread() {
            setName("ServerThread");
        }

        public void run() {
            Log.i(TAG, "run ServerThread" + this + " mServerSocket : " + mServerSocket  + " mBTSTATE : " + mBTSTATE);

            try {
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

                // If the adapter is off, the thread returns at once, leaving mBTSTATE at LISTEN
                // with no callback, so finishBT is needed before doBTServer can succeed again.
                if(ba.isEnabled() == false)
                    return;

                // The wait also ends as soon as finishBT moves the state away from LISTEN.
                while (true) {
                    if (mBTSTATE != SOCK_STATE.LISTEN) {
                        Log.w(TAG, "Unexpected state on bt enable waiting " + mBTSTATE);
                        return;
                    }
                    if (ba.isEnabled()) {
                        break;
                    }

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignore) {
                    }
                }

                mUUID = UUID.fromString(DEFAULT_UUID_STR);
                mServerSocket = ba.listenUsingRfcommWithServiceRecord(SOCK_NAME, mUUID);
            } catch(Exception e){
                Log.e(TAG, "BT ServerThread listen fail!", e);
                mBTSTATE = SOCK_STATE.ERROR;
                mCallback.onBTError();
                return;
            }

            if (mBTSTATE == SOCK_STATE.LISTEN && mServerSocket != null) {
                Log.i(TAG, "do BT server accept");
                mSocket = null;
                try {
                    // Blocks until a peer connects. finishBT closes the server socket, which makes
                    // accept throw, and that is reported as onBTError, leaving the state that
                    // finishBT set.
                    mSocket = mServerSocket.accept();
                } catch (IOException e) {
                    Log.w(TAG, "BT Server accept fail! Maybe ServerThread ended.", e);
                    if (!mFinished)
                        mBTSTATE = SOCK_STATE.ERROR;
                    mCallback.onBTError();
                    return;
                }

                // On success the state is CONNECTED and the server socket stays open until
                // stopServerThread closes it.
                if (mSocket != null) {
                    mBTSTATE = SOCK_STATE.CONNECTED;
                    mCallback.onBTConnected(mSocket);
                    Log.d(TAG, "BT server connected");
                }

            }
            Log.i(TAG, "ServerThread run end");
        }

        /**
         * Sets the flag before closing, so the accept that then fails leaves the state that
         * finishBT set.
         */
        public void stopServerThread() {
            if (D) Log.d(TAG, "Stop server thread " + this);
            mFinished = true;

            if (mSocket != null) {
                try {
                    mSocket.close();
                    mSocket = null;
                } catch (IOException e) {
                    Log.e(TAG, "ServerThread - exception on close mSocket", e);
                }
            }

            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                    mServerSocket = null;
                } catch (IOException e) {
                    Log.e(TAG, "closing server socket fail!", e);
                }
            }
        }
    }
}
