package com.obvirio.epaper;

/**
 * CHANNE_TYPE becomes the channel part of the client name and the "from" value, e.g. "200".
 */
public class BuildConfigure {
	// channel type
	public static final int CHANNE_TYPE = 200;
	// Does it open the debug mode
	public static final boolean DEBUG = false;
	// Paper category
	public static final int STAND_CID = 19;
}
