/*
 * Bridges static calls from Unity to the Bluetooth and network managers, through a headless
 * fragment attached to Unity's current activity. Initialize must run first, since every other
 * method uses the fragment or managers it creates.
 */
package com.ellara.mindersplugins;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeClass extends Fragment
{
	public static NativeClass instance = null;
	public static BluetoothManager m_bluetoothManager = null;
	public static InternetDataManager m_internetDataManager = null;	
	
	public static final int REQUEST_ENABLE_BT = 1000003;
	
	
	// creates the plugin fragment and its managers
	public static void Initialize()
	{
		// commit is asynchronous, so getActivity on instance can still be null right after
		// Initialize returns, and GetNetworkName and SettingsBT depend on it.
		instance = new NativeClass();
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
		.add(instance, "EllaraPlugins").commit();
		
		// Stores the default adapter in BluetoothManager's static field, which the Bluetooth
		// methods below rely on.
		m_bluetoothManager = new BluetoothManager();		
		m_internetDataManager = new InternetDataManager();
	}
	
	public static boolean IsAvailableBT()
	{
		return m_bluetoothManager.IsAvailableBT();
	}

	public static boolean IsEnabledBT()
	{
		return m_bluetoothManager.IsEnabledBT();
	}
	
	public static void StartBT()
	{
		m_bluetoothManager.ExecutionBT();
	}
	
	public static void SettingsBT()
	{    
		m_bluetoothManager.SettingsBT();
	}
	
	public static String GetNetworkName()
	{    
		return m_internetDataManager.GetNetworkName(instance.getActivity().getApplicationContext());
	}	
	
	public static boolean IsJoin()
	{    
		return m_internetDataManager.IsJoin();
	}	

	
	public static void SettingsNetworks()
	{    
		m_internetDataManager.SettingsNetworks();
	}
   
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {     
          // The enable result is only logged, so callers find out whether Bluetooth came on by
          // calling IsEnabledBT again.
          switch (requestCode) 
          {
              case REQUEST_ENABLE_BT:
            	{
            		if (resultCode == Activity.RESULT_OK)
                    {
            			Log.d("Unity", "ok");
                    }
                    else
                    {
                    	Log.d("Unity", "no");
                    }
                    break;
            	}
          }
      }
}
