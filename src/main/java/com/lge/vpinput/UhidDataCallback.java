package com.lge.vpinput;

/**
 * Receives uhid buffers; each length argument gives the count of valid bytes.
 */
interface UhidDataCallback {
    Buffer onClipboardBuffeRequest(boolean force);
    void onClipboardReceived();
    void onUhidCreateCallback(byte[] uhiddata, int uhiddatalen, int screen_res);
    void onUhidDataCallback(byte[] uhiddata, int uhiddatalen, int aviableWifi);
}
