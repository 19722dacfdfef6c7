/*
 * Drives the plug-in end to end under Robolectric. First come the NativeClass queries against the
 * adapter and network set up here, then ThinkgearPlugins.Initialize. After that, packets written
 * into the headset socket's input feeder pass through the reader to the getters, and SendData's
 * bytes are read back from the socket's output sink. Each settle between stages gives the
 * background threads time and runs what they posted to the main looper.
 */
package com.ellara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ellara.mindersplugins.NativeClass;
import com.ellara.thinkgeartest.ThinkgearPlugins;
import com.unity3d.player.UnityPlayer;

import headset.HeadsetStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.UUID;

/**
 * Plays Unity's part: sets up its activity, a paired headset stand-in and a network, then calls the
 * plug-in as a Unity script would and prints what it answers. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	private static void settle() throws InterruptedException
	{
		// The 300 ms sleep gives the reader's threads time but guarantees nothing; a slow run can
		// print readings not yet delivered.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice headsetDevice = adapter.getRemoteDevice("00:11:22:33:44:55");
		// openSocket connects only to a bonded device whose name equals BluetoothManager.mName, so
		// this name has to be that one.
		shadowOf(headsetDevice).setName("MindWave Mobile");
		shadowOf(headsetDevice).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(headsetDevice));

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the field that getTypeName returns, which InternetDataManager.GetNetworkName passes
		// on.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

		NativeClass.Initialize();
		settle();
		System.out.println("IsAvailableBT: " + NativeClass.IsAvailableBT());
		System.out.println("IsEnabledBT: " + NativeClass.IsEnabledBT());
		System.out.println("GetNetworkName: " + NativeClass.GetNetworkName());
		System.out.println("IsJoin: " + NativeClass.IsJoin());

		ThinkgearPlugins plugins = ThinkgearPlugins.getInstance();
		plugins.Initialize();
		settle();
		// The UUID doesn't matter here; the test relies on this call giving back the socket the
		// reader already connected, so the socket's input feeder reaches the reader.
		BluetoothSocket socket = headsetDevice.createRfcommSocketToServiceRecord(UUID.randomUUID());
		HeadsetStandIn headset = new HeadsetStandIn(shadowOf(socket).getInputStreamFeeder());
		headset.poorSignal(231);
		headset.attention(62);
		headset.meditation(48);
		headset.raw(-120);
		// Each band goes out as 3 bytes, so values up to 16777215 survive; 120000 is sent as 0x01
		// 0xD4 0xC0.
		headset.eegPower(120000, 45000, 9000, 7000, 5000, 4000, 2000, 1000);
		headset.attention(64);
		settle();

		System.out.println("GetConnectionStates: " + ThinkgearPlugins.GetConnectionStates());
		System.out.println("GetMindData_Att: " + ThinkgearPlugins.GetMindData_Att());
		System.out.println("GetMindData_Med: " + ThinkgearPlugins.GetMindData_Med());
		System.out.println("GetMindData_PoolSig: " + ThinkgearPlugins.GetMindData_PoolSig());
		System.out.println("GetMindData_RAW: " + ThinkgearPlugins.GetMindData_RAW());
		System.out.println("GetMindData_EEG: " + ThinkgearPlugins.GetMindData_EEG());
		System.out.println("GetSaveAttention: " + ThinkgearPlugins.GetSaveAttention());
		System.out.println("GetSaveMeditation: " + ThinkgearPlugins.GetSaveMeditation());

		plugins.SendData("hello");
		byte[] sent = new byte[6];
		// SendData("hello") is expected to put hello and a newline on the socket, 6 bytes, hence
		// the buffer size; the print shows the newline as \n.
		int length = shadowOf(socket).getOutputStreamSink().read(sent);
		System.out.println("SendData delivered: " + new String(sent, 0, length).replace("\n", "\\n"));
	}
}
