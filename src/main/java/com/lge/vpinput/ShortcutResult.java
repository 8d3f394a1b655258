/*
 * Holds an app shortcut's index, title and icon, and turns the icon into a byte array that is
 * served in chunks for sending. parseBitmap must run first; until it does, the length is -1,
 * getBitmapLength returns -1 and getBitmap returns 0. The sender can ask for the data with or
 * without alpha, and getBitmapLength and getBitmap apply the same choice.
 */
package com.lge.vpinput;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

class ShortcutResult {
    private static final String TAG = "VPInputShortcutResult";
    /**
     * -1 means no app index has been set.
     */
    int mAppIndex = -1;
    private int mBitmapLength = -1;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private byte[] mBitmapBytes;
    Drawable mDrawable = null;
    String mTitle = "";
    BitmapDrawable mBitmap = null;

    /**
     * Requires mBitmap to be set. Each pixel is stored low byte first (B, G, R, A) at index
     * (h*width+w)*4, whatever the bitmap's config, so the array holds width*height*4 bytes; a 2x1
     * bitmap gives 8 bytes.
     */
    void parseBitmap(){
        mBitmapWidth = mBitmap.getBitmap().getWidth();
        mBitmapHeight = mBitmap.getBitmap().getHeight();
        int pixel;
        Bitmap bmp = mBitmap.getBitmap();
        mBitmapLength = mBitmapWidth * mBitmapHeight * 4;

        Log.d(TAG, "parse to bitmap - width : " + mBitmapWidth + ", height : " + mBitmapHeight + ", length : " + mBitmapLength);

        mBitmapBytes = new byte[mBitmapLength];
        for(int h = 0; h < mBitmapHeight; h++){
            for(int w = 0; w < mBitmapWidth ; w++){
                pixel = bmp.getPixel(w,h);
                mBitmapBytes[h*mBitmapWidth*4+w*4+3] = (byte) (pixel >> 24);
                mBitmapBytes[h*mBitmapWidth*4+w*4+2] = (byte) (pixel >> 16);
                mBitmapBytes[h*mBitmapWidth*4+w*4+1] = (byte) (pixel >> 8);
                mBitmapBytes[h*mBitmapWidth*4+w*4+0] = (byte) pixel;
            }
        }
    }

    /**
     * Writes the length the receiver will get as 4 bytes, low byte first, into buf[0..3]. Without
     * alpha that is three quarters of the total, so a 2x1 bitmap gives 6 instead of 8. It still
     * returns the full source length, which is what getBitmap offsets are measured against.
     */
    int getBitmapLength(byte[] buf, boolean withoutalpha){
        if(mBitmapLength < 0)
            return -1;
        int dstLen = mBitmapLength;
        if(withoutalpha)
            dstLen = mBitmapLength*3/4;
        buf[3] = (byte) (dstLen >> 24);
        buf[2] = (byte) (dstLen >> 16);
        buf[1] = (byte) (dstLen >> 8);
        buf[0] = (byte) (dstLen);
        Log.d(TAG, "getBitmapLength -" +dstLen);

        return mBitmapLength;
    }

    /**
     * Writes the width and then the height as 16-bit values, low byte first, dropping higher bits;
     * a width of 300 gives 0x2C, 0x01.
     */
    void getBitmapWidthHeight(byte[] buf, int offset){
        buf[offset+0] = (byte) mBitmapWidth;
        buf[offset+1] = (byte) (mBitmapWidth >> 8);
        buf[offset+2] = (byte) mBitmapHeight;
        buf[offset+3] = (byte) (mBitmapHeight >> 8);
        Log.d(TAG, "getBitmapWidthHeight - width : " + mBitmapWidth + ", height : " + mBitmapHeight);
    }

    /**
     * Serves up to BITMAP_PAYLOAD_SIZE source bytes from offset, and fewer at the end. Without
     * alpha, each pixel's A byte is dropped and every colour byte is ORed with 255 minus A, so A=0
     * turns the pixel white and A=255 leaves it unchanged. Pixels are found by j%4 from the chunk
     * start, so offset should be a multiple of 4.
     */
    int getBitmap(byte[] buf, int offset, boolean withoutalpha){
        int len = 0;
        Log.d(TAG, "getBitmpa - offset : " + offset + ", original length : " + mBitmapLength);
        if(offset >= mBitmapLength) return len;
        len = VPInputShortcut.BITMAP_PAYLOAD_SIZE;
        if(offset+len > mBitmapLength){
            len = mBitmapLength-offset;
        }
        if(withoutalpha){
            int newLen = 0;
            int alpha = 0;
            for(int i = offset, j = 0; j < len; i++, j++){
                if(j%4 == 0){
                    alpha = 0xff - (mBitmapBytes[i+3] & 0xff);
                }
                if(j%4 == 3){
                    // The decrement cancels the increment below, so the next colour byte
                    // overwrites this slot and buf gets 3 bytes per pixel.
                    newLen--;
                }else{
                    buf[newLen] = (byte) (mBitmapBytes[i] & 0xff | alpha);
                }
                newLen++;
            }
        }else{
            for(int i = offset, j = 0; j < len; i++, j++){
                buf[j] = mBitmapBytes[i];
            }
        }

        // returns the number of source bytes consumed
        return len;
    }
}
