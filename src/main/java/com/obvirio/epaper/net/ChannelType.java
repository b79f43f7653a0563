/*
 * Named integer codes for distribution channels, held as constants with no behavior; every value
 * differs from the others, covering 1 through 14 plus 18.
 */
package com.obvirio.epaper.net;

public class ChannelType {
	//中国移动
	public static final int CHANNEL_CM_OTHER = 2;
	public static final int CHANNEL_CM_SHANGHAI = 18;
	// 中国联通
	public static final int CHANNEL_CU = 3;
	public static final int CHANNEL_CU_OTHER = 4;
	// 中国电信
	public static final int CHANNEL_CT = 5;
	public static final int CHANNEL_CT_OTHER = 6;
	
	public static final int CHANNEL_MARKET_OTHER = 7;
	
	public static final int CHANNEL_HUAWEI = 8;
	public static final int CHANNEL_SAMSUNG = 9;
	public static final int CHANNEL_SE = 10;
	public static final int CHANNEL_MOTO = 11;
	public static final int CHANNEL_HTC = 12;
	public static final int CHANNEL_OTHER_WAP = 13;
	public static final int CHANNEL_FOUNDER_MOBILE = 14;
	
	/**
	 * Holds the lowest code even though it is declared last; only the value matters, not the
	 * position.
	 */
	public static final int CHANNEL_MM = 1;
}
