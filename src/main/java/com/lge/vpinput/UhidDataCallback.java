/*
 * Callback contract in which two methods take a byte range given as an array, start offset and
 * length.
 */
package com.lge.vpinput;

interface UhidDataCallback {
    Buffer onClipboardBuffeRequest(boolean in);
    void onClipboardReceived();
    void onUhidCreateCallback(byte[] data, int start, int len);
    void onUhidDataCallback(byte[] data, int start, int len);
}
