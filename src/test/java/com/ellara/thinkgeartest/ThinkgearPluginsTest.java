/*
 * Runs the plug-in against a Robolectric adapter with one bonded headset. connect calls
 * Initialize, waits until the plug-in reports a connection and returns a HeadsetStandIn that
 * writes into the socket's input feeder, so its packets reach TgStreamReader as headset bytes. The
 * tests then check readings, saved series, sent commands, dropped packets, a connection failure,
 * recording errors and a reconnect after a time-out. waitFor lets the reader threads and the main
 * looper catch up.
 */
package com.ellara.thinkgeartest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import headset.HeadsetStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ThinkgearPluginsTest
{
	private BluetoothDevice headsetDevice;
	private BluetoothSocket socket;
	private ThinkgearPlugins plugins;

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// the plug-in's statics outlive a test: each test starts unconnected, with a fragment of its own
		ReflectionHelpers.setStaticField(ThinkgearPlugins.class, "instance", null);
		ReflectionHelpers.setStaticField(ThinkgearPlugins.class, "m_ConnectionStates", false);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		headsetDevice = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headsetDevice).setName("MindWave Mobile");
		shadowOf(headsetDevice).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headsetDevice)));
		plugins = ThinkgearPlugins.getInstance();
		plugins.DeleteSavadata();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 1000 polls 10 ms apart, about 10 s, idling the main looper each time so work the
		// plug-in posted there runs; the final assert fails the test if the condition never held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private HeadsetStandIn connect() throws Exception
	{
		plugins.Initialize();
		waitFor(ThinkgearPlugins::GetConnectionStates);
		socket = headsetDevice.createRfcommSocketToServiceRecord(UUID.randomUUID());
		return new HeadsetStandIn(shadowOf(socket).getInputStreamFeeder());
	}

	private static boolean logged(String message)
	{
		return ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals(message));
	}

	@Test
	public void readingsComeFromTheHeadset() throws Exception
	{
		HeadsetStandIn headset = connect();
		headset.poorSignal(26);
		headset.attention(61);
		headset.meditation(47);
		headset.raw(-200);
		headset.eegPower(0x123456, 2, 3, 4, 5, 6, 7, 8);
		// Waiting on the last packet is enough, since one stream delivers them in order; 0x123456
		// arrives as 0x12 0x34 0x56, and EEGPower rebuilds (0x12<<16)|(0x34<<8)|0x56 = 1193046.
		waitFor(() -> ThinkgearPlugins.GetMindData_EEG().equals("1193046,2,3,4,5,6,7,8"));
		assertEquals(26, ThinkgearPlugins.GetMindData_PoolSig());
		assertEquals(61, ThinkgearPlugins.GetMindData_Att());
		assertEquals(47, ThinkgearPlugins.GetMindData_Med());
		assertEquals(-200, ThinkgearPlugins.GetMindData_RAW());

		headset.poorSignal(233);
		waitFor(ThinkgearPlugins::GetPoorSignal_NoData);
	}

	@Test
	public void savedSeriesFollowThePoorSignalCodes() throws Exception
	{
		HeadsetStandIn headset = connect();
		headset.poorSignal(231);
		headset.attention(40);
		headset.meditation(50);
		headset.poorSignal(0);
		headset.attention(41);
		headset.poorSignal(236);
		headset.attention(55);
		waitFor(() -> ThinkgearPlugins.GetMindData_Att() == 55);
		// Asserted rule: values after poor signal 231 or 236 (40, 55 and 50) are saved, and the 41
		// after 0 is not; each is written as the value, a space and a comma.
		assertEquals("40 ,55 ,", ThinkgearPlugins.GetSaveAttention());
		assertEquals("50 ,", ThinkgearPlugins.GetSaveMeditation());

		plugins.DeleteSavadata();
		assertEquals("", ThinkgearPlugins.GetSaveAttention());
		assertEquals("", ThinkgearPlugins.GetSaveMeditation());
	}

	@Test
	public void sendDataReachesTheHeadset() throws Exception
	{
		connect();
		plugins.SendData("go");
		byte[] sent = new byte[3];
		assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
		assertEquals("go\n", new String(sent));
	}

	@Test
	public void badPacketsChangeNoReading() throws Exception
	{
		HeadsetStandIn headset = connect();
		headset.attention(70);
		headset.eegPower(11, 12, 13, 14, 15, 16, 17, 18);
		waitFor(() -> ThinkgearPlugins.GetMindData_Att() == 70);
		// Header, length 2, payload 4 10 and checksum 0; the reader needs 241, so onChecksumFail
		// fires and attention stays 70.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { (byte) 0xAA, (byte) 0xAA, 2, 4, 10, 0 });
		// Four bands make a 12-byte row, so the EEGPower isn't valid and the EEG string is
		// expected to keep the previous values.
		headset.eegPower(9, 9, 9, 9);
		headset.meditation(33);
		waitFor(() -> ThinkgearPlugins.GetMindData_Med() == 33);
		assertEquals(70, ThinkgearPlugins.GetMindData_Att());
		assertEquals("11,12,13,14,15,16,17,18", ThinkgearPlugins.GetMindData_EEG());
	}

	@Test
	public void noPairedHeadsetStaysUnconnected() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
		plugins.Initialize();
		// Without a bonded headset, openSocket fails and reports STATE_FAILED, 4, which the
		// plug-in is expected to log.
		waitFor(() -> logged("connectionStates change to: 4"));
		assertFalse(ThinkgearPlugins.GetConnectionStates());
	}

	@Test
	public void unwritableRecordingIsReported() throws Exception
	{
		String tmp = System.getProperty("java.io.tmpdir");
		// A folder that doesn't exist makes createTempFile throw, so onRecordFail(1) is reported;
		// finally restores the property for the other tests.
		System.setProperty("java.io.tmpdir", tmp + "/missing-folder");
		try
		{
			connect().attention(20);
			waitFor(() -> logged("onRecordFail: 1"));
		}
		finally
		{
			System.setProperty("java.io.tmpdir", tmp);
		}
	}

	@Test
	public void timeOutStopsTheRecordingAndInitializeReplacesTheReader() throws Exception
	{
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		Set<String> before = new HashSet<>(Arrays.asList(tmp.list()));
		HeadsetStandIn headset = connect();
		headset.raw(-5);
		headset.raw(300);
		headset.raw(7);
		// No bytes follow the three samples, so the reader's time-out is expected to clear the
		// connection state.
		waitFor(() -> !ThinkgearPlugins.GetConnectionStates());
		File[] recorded = tmp.listFiles((dir, name) -> name.startsWith("RawData") && !before.contains(name));
		assertEquals(1, recorded.length);
		// recordRaw writes one sample per line; 300 goes out as 0x01 0x2C and is rebuilt as 256 +
		// 44.
		assertEquals(List.of("-5", "300", "7"), Files.readAllLines(recorded[0].toPath()));

		BluetoothSocket oldSocket = socket;
		// Reset so that the next connect gets a new socket and oldSocket can be watched on its
		// own.
		ShadowBluetoothDevice.reset();
		headset = connect();
		// The new reader finds the old one still kept, so it waits while a ReaderDestroyer
		// releases it, and oldSocket is expected to close; attention 88 then arrives through the
		// new reader.
		waitFor(() -> !oldSocket.isConnected());
		headset.attention(88);
		waitFor(() -> ThinkgearPlugins.GetMindData_Att() == 88);
	}
}
