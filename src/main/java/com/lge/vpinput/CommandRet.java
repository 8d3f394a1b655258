package com.lge.vpinput;

class CommandRet {
	static final int COMMAND_SIZE=200;

	int command;
	int extraLength;
	
	byte[] extra = new byte[COMMAND_SIZE];
}
