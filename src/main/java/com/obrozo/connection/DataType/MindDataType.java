/*
 * Collects the integer codes that name each kind of data value, plus an enum that maps each filter
 * choice to a number.
 */
package com.obrozo.connection.DataType;

public class MindDataType
{
	public final static int CODE_RAW = 0x80;
	public final static int CODE_EEGPOWER = 0x83;
	public final static int CODE_POOR_SIGNAL = 0x02;
	public final static int CODE_ATTENTION = 0x04;
	public final static int CODE_MEDITATION = 0x05;
	public final static int CODE_CONFIGURATION = 0x08;
	public final static int CODE_FILTER_TYPE = 0x86;
	public final static int CODE_DEBUG_ONE = 0x84;
	public final static int CODE_DEBUG_TWO = 0x85;

	public enum FilterType
	{
		/**
		 * The 50 Hz choice is written in hex and the 60 Hz choice in decimal, so getValue returns
		 * 4 and 5.
		 */
		FILTER_50HZ(0x04), FILTER_60HZ(5);

		private int value;
	    private FilterType(int val){
	        this.value = val;
	    }
	    
	    public final int getValue(){
	        return this.value;
	    }
	}

}
