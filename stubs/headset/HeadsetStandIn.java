// Stand-in for the brain-wave headset, a device that can't be had here: it writes the headset's
// serial packets (0xAA 0xAA, length, payload rows, checksum) for the readings it is given to a
// stream, such as the input side of the Bluetooth socket under Robolectric.
package headset;

import com.obrozo.connection.DataType.MindDataType;

import java.io.IOException;
import java.io.OutputStream;

public class HeadsetStandIn
{
	private final OutputStream out;

	public HeadsetStandIn(OutputStream out)
	{
		this.out = out;
	}

	public void poorSignal(int value) throws IOException
	{
		packet(MindDataType.CODE_POOR_SIGNAL, value);
	}

	public void attention(int value) throws IOException
	{
		packet(MindDataType.CODE_ATTENTION, value);
	}

	public void meditation(int value) throws IOException
	{
		packet(MindDataType.CODE_MEDITATION, value);
	}

	public void raw(int sample) throws IOException
	{
		packet(MindDataType.CODE_RAW, 2, sample >> 8, sample);
	}

	// the eight bands, delta to middle gamma, each written as 3 bytes
	public void eegPower(int... bands) throws IOException
	{
		int[] row = new int[2 + bands.length * 3];
		row[0] = MindDataType.CODE_EEGPOWER;
		row[1] = bands.length * 3;
		for (int i = 0; i < bands.length; i++)
		{
			row[2 + i * 3] = bands[i] >> 16;
			row[3 + i * 3] = bands[i] >> 8;
			row[4 + i * 3] = bands[i];
		}
		packet(row);
	}

	// one packet holding the given payload bytes, with its checksum
	public void packet(int... payload) throws IOException
	{
		int sum = 0;
		out.write(0xAA);
		out.write(0xAA);
		out.write(payload.length);
		for (int b : payload)
		{
			out.write(b);
			sum += b & 0xFF;
		}
		out.write(~sum & 0xFF);
		out.flush();
	}
}
