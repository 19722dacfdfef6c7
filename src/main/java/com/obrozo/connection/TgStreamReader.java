/*
 * Opens an RFCOMM socket to the bonded device named BluetoothManager.mName on one background
 * thread, then a second thread, started by start, reads packets. It syncs on two 0xAA bytes, reads
 * a length and payload, checks the inverted-sum checksum and splits the payload into rows for the
 * handler. start needs a connect that succeeded, because its thread reads the streams openSocket
 * sets. The static reader and waiting slots, guarded by the class lock, pass the current place
 * from one connection to the next.
 */
package com.obrozo.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.ellara.mindersplugins.BluetoothManager;
import com.obrozo.connection.DataType.MindDataType;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Connects to the paired headset and reads its packets, each on a thread of its own, reporting
 * states and rows to the handler. The reader that connects keeps itself in reader; one that
 * connects while an older one is there waits until ReaderDestroyer has released the older one.
 */
public class TgStreamReader
{
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_WORKING = 3;
	public static final int STATE_FAILED = 4;
	public static final int STATE_GET_DATA_TIME_OUT = 9;

	static volatile TgStreamReader reader = null;
	private static TgStreamReader waiting = null;

	private final BluetoothAdapter mBluetoothAdapter;
	private final TgStreamHandler handler;
	private int timeOutSeconds = 5;
	private BluetoothSocket mSocket;
	private InputStream in;
	private OutputStream out;
	private Writer record;
	private Thread readThread;
	private volatile boolean destroyed = false;

	public TgStreamReader(BluetoothAdapter adapter, TgStreamHandler handler)
	{
		mBluetoothAdapter = adapter;
		this.handler = handler;
	}

	public void setGetDataTimeOutTime(int seconds)
	{
		timeOutSeconds = seconds;
	}

	public void connect()
	{
		Thread connectThread = new Thread(this::openSocket);
		connectThread.setDaemon(true);
		connectThread.start();
	}

	public boolean isBTConnected()
	{
		return mSocket != null && mSocket.isConnected();
	}

	public void start()
	{
		// Needs in from a successful connect; without it the first next throws, and readPackets
		// only logs that.
		readThread = new Thread(this::readPackets);
		readThread.setDaemon(true);
		readThread.start();
	}

	public void sendCommandtoDevice(byte[] command) throws IOException
	{
		out.write(command);
		out.flush();
	}

	/**
	 * Synchronized with recordRaw and stopRecordRawData, since the read thread writes samples
	 * while other threads start and stop recording; failing to create the temp file is reported as
	 * onRecordFail(1).
	 */
	public synchronized void startRecordRawData()
	{
		try
		{
			File folder = new File(System.getProperty("java.io.tmpdir"));
			record = new FileWriter(File.createTempFile("RawData", ".txt", folder));
		}
		catch (IOException e)
		{
			handler.onRecordFail(1);
		}
	}

	public synchronized void stopRecordRawData()
	{
		if (record == null) return;
		try
		{
			record.close();
		}
		catch (IOException e)
		{
			handler.onRecordFail(2);
		}
		record = null;
	}

	private synchronized void recordRaw(int sample)
	{
		try
		{
			if (record != null) record.write(sample + "\n");
		}
		catch (IOException e)
		{
			// Closing first sets record to null, so later samples skip the broken writer; code 2
			// is the same one a failed close reports.
			stopRecordRawData();
			handler.onRecordFail(2);
		}
	}

	// Closes the socket and its streams and stops the reading thread; the reader reports nothing more.
	void destroy()
	{
		// Set before anything closes, so report and the handler calls in readPackets and parseRows
		// go silent first.
		destroyed = true;
		stopRecordRawData();
		for (Closeable closeable : new Closeable[] { in, out, mSocket })
		{
			try
			{
				if (closeable != null) closeable.close();
			}
			catch (IOException e)
			{
				Log.d("Unity", "close failed: " + e);
			}
		}
		// The interrupt ends the Thread.sleep in next, so a read thread waiting for bytes stops at
		// once, not at the time-out.
		if (readThread != null) readThread.interrupt();
	}

	// The reader that waited for the old one's release takes its place.
	static synchronized void onDestroyed(Object unused)
	{
		// Whichever reader waited becomes current, and the waiting slot is free for the next
		// connection.
		reader = waiting;
		waiting = null;
	}

	private static synchronized void keep(TgStreamReader connected)
	{
		if (reader == null)
		{
			reader = connected;
		}
		else
		{
			waiting = connected;
			new ReaderDestroyer().start();
		}
	}

	private void openSocket()
	{
		try
		{
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) throw new IOException("Bluetooth is off");
			BluetoothDevice headset = null;
			// The loop doesn't stop at a match, so among same-named bonded devices the last one
			// listed is used.
			for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
			{
				if (BluetoothManager.mName.equals(device.getName())) headset = device;
			}
			if (headset == null) throw new IOException("no paired " + BluetoothManager.mName);

			mSocket = headset.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothManager.uuid));
			mSocket.connect();
			in = mSocket.getInputStream();
			out = mSocket.getOutputStream();
		}
		catch (Exception e)
		{
			Log.d("Unity", "connect failed: " + e);
			// Reported before destroy, because destroy sets destroyed and report would then drop
			// STATE_FAILED.
			report(STATE_FAILED);
			destroy(); // closes the socket that failed to connect
			return;
		}
		// keep runs before the report, so a handler reacting to STATE_CONNECTED finds this reader
		// already stored or queued.
		keep(this);
		report(STATE_CONNECTED);
	}

	private void report(int state)
	{
		if (!destroyed) handler.onStatesChanged(state);
	}

	// Waits for the next byte; no byte for the time-out ends the reading with state 9.
	private int next() throws IOException, InterruptedException, TimeoutException
	{
		// The clock restarts on each call, so the time-out bounds the gap between bytes, not a
		// whole packet; the default 5 seconds is 5000 ms, polled every 10 ms.
		long since = System.currentTimeMillis();
		while (in.available() == 0)
		{
			if (System.currentTimeMillis() - since > timeOutSeconds * 1000L) throw new TimeoutException();
			Thread.sleep(10);
		}
		return in.read();
	}

	private void readPackets()
	{
		boolean working = false;
		try
		{
			while (!destroyed)
			{
				// If the first byte isn't 0xAA the second isn't read, so in 0x01 0xAA 0xAA the
				// header is still found on the next turns.
				if (next() != 0xAA || next() != 0xAA) continue;
				int length = next();
				// An over-long length counts as noise; the bytes after it are searched for the
				// next header.
				if (length > 169) continue;

				byte[] payload = new byte[length];
				int sum = 0;
				for (int i = 0; i < length; i++)
				{
					payload[i] = (byte) next();
					sum += payload[i] & 0xFF;
				}
				int checksum = next();
				// The checksum is the low byte of the inverted payload sum: payload 4, 10 sums to
				// 14 and needs 241, so a packet sending 0 goes to onChecksumFail and its rows are
				// dropped.
				if ((~sum & 0xFF) != checksum)
				{
					if (!destroyed) handler.onChecksumFail(payload, length, checksum);
					continue;
				}

				if (!working)
				{
					working = true;
					report(STATE_WORKING);
				}
				parseRows(payload);
			}
		}
		catch (TimeoutException e)
		{
			// Only a time-out is reported; closed streams, interrupts and other errors end the
			// thread with a log line.
			report(STATE_GET_DATA_TIME_OUT);
		}
		catch (Exception e)
		{
			Log.d("Unity", "reading stopped: " + e);
		}
	}

	private void parseRows(byte[] payload)
	{
		for (int i = 0; i < payload.length; )
		{
			int code = payload[i++] & 0xFF;
			if (code == 0x55) continue; // EXCODE
			// with no VLENGTH byte left, the row runs past the payload
			int length = code < 0x80 ? 1 : i < payload.length ? payload[i++] & 0xFF : payload.length;
			if (i + length > payload.length) return;

			int data = 0;
			Object obj = null;
			if (code < 0x80)
			{
				data = payload[i] & 0xFF;
			}
			else if (code == MindDataType.CODE_RAW && length == 2)
			{
				// The high byte keeps its sign and the low byte is masked, so 0xFF 0x38 gives -256
				// + 56 = -200. A raw row of another length is reported with data 0 and not
				// recorded.
				data = payload[i] << 8 | payload[i + 1] & 0xFF;
				recordRaw(data);
			}
			else if (code == MindDataType.CODE_EEGPOWER)
			{
				// data stays 0 and the bands travel in obj; a row whose length isn't 24 yields an
				// EEGPower that isn't valid.
				obj = new EEGPower(payload, i, length);
			}
			if (!destroyed) handler.onDataReceived(code, data, obj);
			i += length;
		}
	}
}
