package com.obrozo.connection;

/**
 * The eight bands of an EEG-power row, each an unsigned 3-byte big-endian value.
 */
public class EEGPower
{
	public int delta;
	public int theta;
	public int lowAlpha;
	public int highAlpha;
	public int lowBeta;
	public int highBeta;
	public int lowGamma;
	public int middleGamma;

	private final boolean validate;

	// A row that doesn't hold all eight bands leaves every band at 0 and isn't valid.
	public EEGPower(byte[] row, int offset, int length)
	{
		validate = length == 24;
		if (!validate) return;

		int[] bands = new int[8];
		for (int i = 0; i < 8; i++)
		{
			int at = offset + i * 3;
			bands[i] = ((row[at] & 0xFF) << 16) | ((row[at + 1] & 0xFF) << 8) | (row[at + 2] & 0xFF);
		}
		delta = bands[0];
		theta = bands[1];
		lowAlpha = bands[2];
		highAlpha = bands[3];
		lowBeta = bands[4];
		highBeta = bands[5];
		lowGamma = bands[6];
		middleGamma = bands[7];
	}

	public boolean isValidate()
	{
		return validate;
	}
}
