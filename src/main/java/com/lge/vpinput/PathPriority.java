package com.lge.vpinput;

final class PathPriority {
	static final int DATA_MAX=4;

	static final int CMD_PATH=0;
	static final int FD_PATH=1;
	static final int UHID_PATH=2;
	static final int CB_PATH=3;
	
	static final int PATH_NONE=100;
	static final int PATH_BT=101;
	
	static int paths[] = new int[DATA_MAX];
	
	static int getPriority(int which) {
		return paths[which];
	}
	
	static void init() {
		for(int i = 0; i < DATA_MAX; i++) {
			paths[i] = PATH_NONE;
		}
	}
	static {
		init();
	}

}
