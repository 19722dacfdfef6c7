/*
 * Each test starts from a fresh Robolectric activity set as UnityPlayer.currentActivity, an
 * enabled default adapter and NativeClass.Initialize. The tests then check the Bluetooth state,
 * enable requests and their results, the settings screens, the device picker, connection by name
 * and the network queries. pair sets the bonded devices a test needs.
 */
package com.ellara.mindersplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NativeClassTest
{
	private Activity activity;
	private BluetoothAdapter adapter;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		NativeClass.Initialize();
		// Runs anything Initialize posted to the main thread before a test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pair(String... names)
	{
		// LinkedHashSet keeps the names in the order given, which the picker test relies on when
		// it checks the order of the items.
		Set<BluetoothDevice> devices = new LinkedHashSet<>();
		for (int i = 0; i < names.length; i++)
		{
			// The index becomes the last address digit, so up to ten names get distinct addresses.
			BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
			shadowOf(device).setName(names[i]);
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			devices.add(device);
		}
		shadowOf(adapter).setBondedDevices(devices);
	}

	@Test
	public void bluetoothAvailableAndEnabled()
	{
		assertTrue(NativeClass.IsAvailableBT());
		assertTrue(NativeClass.IsEnabledBT());
		shadowOf(adapter).setEnabled(false);
		assertFalse(NativeClass.IsEnabledBT());
	}

	@Test
	public void enableAnswersReachOnActivityResult()
	{
		NativeClass.StartBT();
		// StartBT is expected to ask for enabling through startActivityForResult; the result is
		// then handed back as the system would.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);

		BluetoothManager.AAA();
		// AAA's request is answered with RESULT_CANCELED; the assertion expects the two results
		// logged under Unity as ok then no, in that order, with all other log lines filtered out.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		assertEquals("[ok, no]", ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg)
				.filter(msg -> msg.equals("ok") || msg.equals("no")).collect(Collectors.toList()).toString());
	}

	@Test
	public void settingsScreensOpen()
	{
		NativeClass.SettingsBT();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		NativeClass.SettingsNetworks();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void pickerBondsTheHeadsetAfterAnotherDevice()
	{
		pair("Earbuds", "MindWave Mobile");
		assertTrue(BluetoothManager.Test());
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The items are the paired names in bonded order plus a final extra item, so index 1 is
		// the headset and index 2 is the extra one.
		assertArrayEquals(new CharSequence[] { "Earbuds", "MindWave Mobile", "\ucde8\uc18c" }, shadowOf(picker).getItems());
		shadowOf(picker).clickOnItem(1);
		assertTrue(BluetoothManager.m_isMindWaveMobile);

		BluetoothManager.Test();
		// Choosing the extra item from a fresh picker clears the flag that the earlier choice set.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertFalse(BluetoothManager.m_isMindWaveMobile);
	}

	@Test
	public void noPickerWithoutThePairedHeadset()
	{
		pair("Earbuds");
		// Set to true first, so the assertion shows Test clearing the flag rather than just
		// leaving it false.
		BluetoothManager.m_isMindWaveMobile = true;
		assertFalse(BluetoothManager.Test());
		assertFalse(BluetoothManager.m_isMindWaveMobile);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void connectsOnlyToAPairedName()
	{
		pair("Earbuds", "MindWave Mobile");
		BluetoothManager.connectToSelectdDevice("MindWave Mobile");
		assertTrue(BluetoothManager.m_isMindWaveMobile);
		// A name with no bonded device clears the flag, even right after a successful connect.
		BluetoothManager.connectToSelectdDevice("Speaker");
		assertFalse(BluetoothManager.m_isMindWaveMobile);
	}

	@Test
	public void networkNameAndJoin()
	{
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		assertEquals("WIFI", NativeClass.GetNetworkName());
		assertTrue(NativeClass.IsJoin());

		// With no active network, InternetDataManager's null checks give an empty name and IsJoin
		// returns false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("", NativeClass.GetNetworkName());
		assertFalse(NativeClass.IsJoin());
	}
}
