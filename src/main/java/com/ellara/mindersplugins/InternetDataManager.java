package com.ellara.mindersplugins;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks. Like BluetoothManager, it reaches the activity through NativeClass.instance,
 * so NativeClass.Initialize must run first.
 */
public class InternetDataManager 
{
	private static NetworkInfo activeNetwork(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	// the type name of the active network, such as "WIFI" or "MOBILE"; "" with no active network
	public static String GetNetworkName(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		if (info == null) return "";
		else return info.getTypeName();
	}

	public static boolean IsJoin()
	{
		NetworkInfo info = activeNetwork(NativeClass.instance.getActivity());
		return info != null && info.isConnected();
	}

	public static void SettingsNetworks()
	{
		Intent serverIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		NativeClass.instance.getActivity().startActivity(serverIntent);
	}
}
