/*
 * Turns raw keyboard and mouse input reports into readable text. onPacket checks each report's id
 * byte and length, then renders the report both as a hex line and as a decoded field table.
 * addPacketLog stores the hex line in a fixed ring of builders and calls updateScreen, which
 * passes the text for the selected view to the UhidLogPrinter. Slot 0 of mPacketStrs holds the
 * title of the selected view. The decoded tables are edited in place at character positions found
 * once in the constructor, so the templates and the position arrays must change together.
 */
package com.lge.vpinput;

import android.util.Log;

public final class VPInputLogManager {
	/** Log **/
	private static final String TAG = "LGVPInputLoger";
	/** Log Groups **/
	private String[] mTitles = new String[] { LOG_PACKET_S , LOG_KEYBOARD_S, LOG_MOUSE_S };
	
	/**
	 * When true, updateScreen returns without drawing. Packets are still stored, so the view
	 * catches up on the first packet after onResume.
	 */
	private boolean mPaused = false;
	/**
	 * Holds one of LOG_PACKET, LOG_KEYBOARD or LOG_MOUSE, and also indexes mTitles in
	 * onLogSelection.
	 */
	private int mLogSelected = 0;
	/** Maximum packet logs on the packet string **/
	private static final int STR_MAX = 16;
	/** Current packet logs on the packet string **/
	private int mLogCount = 1;
	
	/** Log callback string for logic log **/
	private StringBuilder mScreenString;
	/** Packet Strings **/
	private StringBuilder[] mPacketStrs;
	/** Logic Strings **/
	private StringBuilder mMouseString, mKeyboardString;
	/** Logic String index **/
	private static final int KEY_VALUE_COUNT = 9, MOUSE_VALUE_COUNT = 9;
	private static final int KEY_MAX_INPUT = 6;	//6 keys
	/**
	 * Offset of the first key code byte in a keyboard report. parseToXY reads bytes 2 to 5
	 * relative to it.
	 */
	private final int KEY_OFFSET = 3;
	/**
	 * Each entry is the index of one '@' marker in a template, and values are written at that
	 * index. The character right after a button or modifier value is the line break that the
	 * logging step swaps out. The keyboard uses nine positions (eight modifiers, then the key
	 * list); the mouse code reads only the first six.
	 */
	private int[] mModifyKeyPos = new int[KEY_VALUE_COUNT], mModifyMousePos = new int[MOUSE_VALUE_COUNT];
	
	/** Show packet log **/
	static final int LOG_PACKET 		= 0;
	private static final String LOG_PACKET_S = "Log - packet";
	/** Show keyboard log **/
	static final int LOG_KEYBOARD 	= 1;
	private static final String LOG_KEYBOARD_S = "Log - keyboard";
	/** Show mouse log **/
	static final int LOG_MOUSE 		= 2;
	private static final String LOG_MOUSE_S = "Log - mouse";
	
	/** UI Callback **/
	private UhidLogPrinter mPrinter;
	
	/**
	 * A single result object reused by parseToXY; every call overwrites it, so read its fields
	 * before the next call.
	 */
	private final XY mXY = new XY(); 
	/**
	 * Remembers the last logged mouse button and wheel bytes for skip mode.
	 */
	private MouseSkipManager mMouseSkip = new MouseSkipManager();
	/**
	 * Counts added packet logs and wraps to 0 once it passes LOGNUM_MAX.
	 */
	private int mLogNum = 0;
	private final static int LOGNUM_MAX = 9999;
	
	VPInputLogManager(UhidLogPrinter printer) {
		mScreenString = new StringBuilder(640);
		mMouseString = new StringBuilder(639);
		mKeyboardString = new StringBuilder(639);
		
		/** Init modifying keyboard strings **/
		mKeyboardString.setLength(0);
		mKeyboardString.append
			("\n RightGUI        : @\n RightAlt         : @\n RightShift      : @\n RightControl : @\n LeftGUI          : @\n LeftAlt            : @\n LeftShift        : @\n LeftConrol     : @"
					+ "\n\n Key pressed   : @");
		String modifyKeyString = mKeyboardString.toString();
		// Each marker is found by searching on from the previous one. The last keyboard marker is
		// then cut off by setLength so the pressed keys can be appended at that point, and the
		// eight modifier markers start as 'N'.
		mModifyKeyPos[0] = modifyKeyString.indexOf('@', 0);
		for(int i = 1 ; i < KEY_VALUE_COUNT; i++)
			mModifyKeyPos[i] = modifyKeyString.indexOf('@', mModifyKeyPos[i-1]+1);
		mKeyboardString.setLength(mModifyKeyPos[KEY_VALUE_COUNT-1]);
		for(int i = KEY_VALUE_COUNT-2; i >= 0 ; i--)
			mKeyboardString.setCharAt(mModifyKeyPos[i], 'N');
		
		/** Init modifying mouse strings **/
		mMouseString.setLength(0);
		mMouseString.append
			("\n Button3  : @\n Button2  : @\n Button1  : @\n x        : @    \n y        : @    \n Wheel    : @    ");
		String modifyMouseString = mMouseString.toString();
		mModifyMousePos[0] = modifyMouseString.indexOf('@', 0);
		for(int i = 1 ; i < MOUSE_VALUE_COUNT; i++)
			mModifyMousePos[i] = modifyMouseString.indexOf('@', mModifyMousePos[i-1]+1);
		// Mouse buttons start as 'N' and the x, y and wheel sign slots as '0'. Each numeric marker
		// is followed by spaces that later hold its digits.
		for(int i = 0 ; i < 3; i++)
			mMouseString.setCharAt(mModifyMousePos[i], 'N');
		for(int i = 3 ; i < 6; i++)
			mMouseString.setCharAt(mModifyMousePos[i], '0');
				
		mPrinter = printer;
		// Slot 0 holds the title and slots 1 to STR_MAX-1 hold up to fifteen hex lines, which is
		// why mLogCount starts at 1.
		mPacketStrs = new StringBuilder[STR_MAX];
		for (int i = 0; i < STR_MAX; i++) {
			mPacketStrs[i] = new StringBuilder(40);
		}
		mPacketStrs[0].setLength(0);
		mPacketStrs[0].append(mTitles[0]);
	}
	
	int getSelected(){
		return mLogSelected;
	}
	
	boolean isMouseSkipped(){
		return mMouseSkip.mSkip;
	}
	
	void setMouseSkip(boolean skip){
		mMouseSkip.mSkip = skip;
	}
	
	/**
	 * data[offset] is the report id: 0x01 is handled as keyboard, 0x02 as mouse, and other ids are
	 * ignored. len is compared with offset plus the report size, so it acts as an end index; for
	 * example, a keyboard report at offset 0 needs len 9.
	 */
	void onPacket(byte[] data, int offset, int len){
		switch (data[offset]) {

		/** Keyboard **/
		case 0x01: {
			if (offset + 9 != len) {
				Log.w(TAG, "error - keyboard packet length is not matched");
				break;
			}
			/** Packet String **/
			String s = String.format("%02x %02x %02x %02x %02x %02x %02x %02x %02x",
					data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++]);
			
			/** Logic String **/
			mKeyboardString.setLength(mModifyKeyPos[KEY_VALUE_COUNT-1]);
			// offset now points past the report, so offset-8 is its second byte, the modifier
			// bitmap. Bit 0 lands on the last row (LeftConrol) and bit 7 on the first (RightGUI);
			// for example, 0x02 sets only LeftShift to 'Y'.
			int modifyKeyChecker = 1 , modifyKey = data[offset-8];
			for(int i = KEY_VALUE_COUNT-2; i >= 0 ; i--){
				if((modifyKeyChecker & modifyKey) != 0)
					mKeyboardString.setCharAt(mModifyKeyPos[i], 'Y');
				else mKeyboardString.setCharAt(mModifyKeyPos[i], 'N');
				modifyKeyChecker <<= 1;
			}
			mKeyboardString.append(getKeyboardChar(data, offset-9));
			
			// The screen is redrawn inside addPacketLog while the table still has its line breaks.
			// Only afterwards are the breaks swapped for commas to build a compact logcat line,
			// and then restored for the next redraw. The break after RightControl is kept, so the
			// log shows right and left modifiers on two lines.
			addPacketLog(s);
			
			for(int i = 0 ; i < 3; i++)
				mKeyboardString.setCharAt(mModifyKeyPos[i]+1, ',');
			for(int i = 4 ; i < 7; i++)
				mKeyboardString.setCharAt(mModifyKeyPos[i]+1, ',');
			mKeyboardString.setCharAt(mModifyKeyPos[7]+1, ' ');
			Log.d(TAG, "Keyboard : " + s + mKeyboardString.toString());
			for(int i = 0 ; i < 3; i++)
				mKeyboardString.setCharAt(mModifyKeyPos[i]+1, '\n');
			for(int i = 4 ; i < 7; i++)
				mKeyboardString.setCharAt(mModifyKeyPos[i]+1, '\n');
			mKeyboardString.setCharAt(mModifyKeyPos[7]+1, '\n');
			
			break;
		}

		/** Mouse **/
		case 0x02: {
			if (offset + 6 != len) {
				Log.w(TAG, "error - mouse length is not matched");
				break;
			}
			// In skip mode, a report whose button and wheel bytes equal the last logged ones is
			// dropped, so pure movement is not logged. The first report that differs is logged and
			// becomes the new reference.
			if(mMouseSkip.mSkip){
				if(mMouseSkip.mButton == data[offset+1] && mMouseSkip.mWheel == data[offset+5])
					/** if packet is not changed, we don't have to print a log **/
					break;
				mMouseSkip.mButton = data[offset+1];
				mMouseSkip.mWheel = data[offset+5];
			}
			
			/** Packet String **/
			final String s = String.format("%02x %02x %02x %02x %02x %02x",
					data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++]);
			
			/** Logic String **/
			byte button = data[offset-5];
			mMouseString.setCharAt(mModifyMousePos[0], ((button & 0x4) != 0) ? 'Y' : 'N');	//button 3
			mMouseString.setCharAt(mModifyMousePos[1], ((button & 0x2) != 0) ? 'Y' : 'N');	//button 2
			mMouseString.setCharAt(mModifyMousePos[2], ((button & 0x1) != 0) ? 'Y' : 'N');	//button 1
			
			XY xy = parseToXY(data, offset-6); int x = xy.mX, y = xy.mY, w = xy.mWheel;
			// The sign goes into the marker slot and the magnitude into the spaces after it; for
			// example, x = -5 writes '-' and then "5   ".
			if(x < 0){mMouseString.setCharAt(mModifyMousePos[3], '-'); x = -x;}	//x
			else mMouseString.setCharAt(mModifyMousePos[3], ' ');
			if(y < 0){mMouseString.setCharAt(mModifyMousePos[4], '-'); y = -y;}	//y
			else mMouseString.setCharAt(mModifyMousePos[4], ' ');
			if(w < 0){mMouseString.setCharAt(mModifyMousePos[5], '-'); w = -w;}	//wheel
			else mMouseString.setCharAt(mModifyMousePos[5], ' ');
			
			// Each value is cut to its field width: four characters for x and y, three for the
			// wheel. A 12-bit magnitude is at most 2048, which fits in four digits.
			mMouseString.replace(mModifyMousePos[3]+1, mModifyMousePos[3]+5, String.format("%d   ", x).substring(0, 4));
			mMouseString.replace(mModifyMousePos[4]+1, mModifyMousePos[4]+5, String.format("%d   ", y).substring(0, 4));
			mMouseString.replace(mModifyMousePos[5]+1, mModifyMousePos[5]+4, String.format("%d  ", w).substring(0, 3));
			
			addPacketLog(s);
			
			// Same swap as for the keyboard: the breaks after Button3 and Button2 and after the x
			// and y values become commas, giving buttons on one log line and x, y, wheel on the
			// next.
			for(int i = 0 ; i < 2; i++)
				mMouseString.setCharAt(mModifyMousePos[i]+1, ',');
			for(int i = 3 ; i < 5; i++)
				mMouseString.setCharAt(mModifyMousePos[i]+5, ',');
			Log.d(TAG, "Mouse : " + s + mMouseString.toString());
			for(int i = 0 ; i < 2; i++)
				mMouseString.setCharAt(mModifyMousePos[i]+1, '\n');
			for(int i = 3 ; i < 5; i++)
				mMouseString.setCharAt(mModifyMousePos[i]+5, '\n');
			break;
		}// end of mouse

		default:
			break;
		}
	}
	
	/**
	 * Update log-type 
	 */
	void onLogSelection(int selection){
		// Reselecting the current view is ignored. A new selection only rewrites the title in slot
		// 0 and does not redraw, so the screen changes on the next packet.
		if (selection == mLogSelected) {
			Log.w(TAG, "onLogSelection - selection already selected");
			return;
		}
		
		mLogSelected = selection;
		mPacketStrs[0].setLength(0);
		mPacketStrs[0].append(mTitles[selection]);
	}
	
	void onPause() {
		mPaused = true;
	}

	void onResume() {
		mPaused = false;
	}
	
	private void updateScreen() {
		if(mPaused)
			return;
		mScreenString.setLength(0);
		// The title is followed by a blank line. The packet view then lists slots 1 to
		// mLogCount-1, oldest first, while the other views append the current decoded table.
		// mScreenString is reused, and the printer receives that same builder.
		switch(mLogSelected){
			case LOG_PACKET:
				/** Packet Logs (series of packets) **/
				int i = 0;
				/** compose title **/
				for(; i < 1; i++){
					mScreenString.append(mPacketStrs[i]);
					mScreenString.append("\n\n");
				}
				/** compose packet logs **/
				for(; i < mLogCount ; i++){
					mScreenString.append(mPacketStrs[i]);
					mScreenString.append('\n');
				}
				break;
			
			case LOG_KEYBOARD:
				mScreenString.append(mPacketStrs[0]);
				mScreenString.append("\n\n");
				mScreenString.append(mKeyboardString);
				break;
				
			case LOG_MOUSE:
				mScreenString.append(mPacketStrs[0]);
				mScreenString.append("\n\n");
				mScreenString.append(mMouseString);
				break;
		}
		
		mPrinter.onLogchanged(mScreenString);
	}
	
	/**
	 * Reads key codes from byte 3 to the end of the report, stopping at the first zero. Codes 0x04
	 * to 0x1d become letters (0x04 gives 'a', 0x05 gives 'b') and other codes are shown in hex,
	 * with no comma before the first code. A zero in byte 3 gives an empty string.
	 */
	private final String getKeyboardChar(byte[] data, int index){
		String keyboardS = "";
		if (data[index+KEY_OFFSET] != 0) {
			if(data[index+KEY_OFFSET] >= 0x04 && 0x1d >= data[index+KEY_OFFSET])
				keyboardS += String.format("%c ", 97 + (data[index+KEY_OFFSET]-0x04));	//97 is char 'a'
			else
				keyboardS += String.format("%02x", data[index+KEY_OFFSET]);
			
			int i = index+KEY_OFFSET+1;
			while (i < index + 9 && data[i] != 0) {
				if (data[i] >= 0x04 && 0x1d >= data[i])
					keyboardS += String.format(", %c ", 97 + (data[i]-0x04));
				else
					keyboardS += String.format(", 0x%02x", data[i]);
				++i;
			}
		}
		return keyboardS;
	}
	
	private final class XY{
		int mX, mY, mWheel;
	}
	
	/**
	 * x and y are 12-bit values packed into bytes 2 to 4. x is byte 2 plus the low nibble of byte
	 * 3 as its top bits; y is the high nibble of byte 3 plus byte 4 shifted left by four. For
	 * example, bytes 0xff 0xff 0xff give x = 0xfff, which the sign step turns into -1. The wheel
	 * is byte 5 read as a signed byte.
	 */
	private final XY parseToXY(byte[] data, int index) {
		int nibble3 = data[index+KEY_OFFSET] & 0xf0;
		int nibble2 = data[index+KEY_OFFSET] & 0x0f;

		int x = (nibble2 << 8) + (data[index+KEY_OFFSET-1] & 0x000000ff);
		int y = (nibble3 >> 4) + ((data[index+KEY_OFFSET+1] & 0x000000ff) << 4);

		// treat them as signed 12-bit
		if ((x&0x800) != 0) {
			// negative number
			x = x | 0xf000;
			x = x - 0x10000;
		} 
		if ((y&0x800) != 0) {
			// negative number
			y = y | 0xf000;
			y = y - 0x10000;
		}
		
		mXY.mX = x;
		mXY.mY = y;
		mXY.mWheel = data[index+KEY_OFFSET+2];
		return mXY;
	}
	
	/**
	 * Add packet-text-log
	 */
	private void addPacketLog(String s){
		// Once all STR_MAX slots are in use, the builder of the oldest line (slot 1) is reused for
		// the new line at the end while slots 2 to 15 shift down one. This allocates nothing and
		// leaves the title slot alone. updateScreen runs while the lock on mPacketStrs is held.
		synchronized (mPacketStrs) {
			if(mLogNum > LOGNUM_MAX)
				mLogNum = 0;
			if (mLogCount == STR_MAX) {
				StringBuilder sb = mPacketStrs[1];
				int i = 1;
				for (; i < (STR_MAX - 1); i++) {
					mPacketStrs[i] = mPacketStrs[i + 1];
				}
				sb.setLength(0);
				sb.append(s);
				mPacketStrs[i] = sb;
			} else {
				StringBuilder sb = mPacketStrs[mLogCount];
				sb.setLength(0);
				sb.append(s);
				++mLogCount;
			}
			updateScreen();
			++mLogNum;
		}
	}
	
	private final class MouseSkipManager{
		boolean mSkip = false;
		byte 	mButton = 0x00, mWheel = 0x00;
	}
}
