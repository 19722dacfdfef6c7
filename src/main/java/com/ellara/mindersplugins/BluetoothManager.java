/*
 * Gives a Unity plugin static access to the default Bluetooth adapter. It can report whether
 * Bluetooth exists and is on, and open the system enable prompt or the settings screen. It can
 * also look among paired devices for the headset named by mName and open an RFCOMM link to a
 * paired device by name. The constructor stores the adapter in a static field that the other
 * methods use, so it must run before them. Pairing and connecting report their outcome through
 * m_isMindWaveMobile, not a return value.
 */
package com.ellara.mindersplugins;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothManager 
{
	
	/**
	 * Shared by every static method; null means no Bluetooth hardware, and it stays null until an
	 * instance is constructed.
	 */
	public static BluetoothAdapter mBluetoothAdapter;

	
    
    /*****************************************************/
 	// headset name and serial port profile uuid
 	public static final String mName = "MindWave Mobile";
 	public static final String uuid = "00001101-0000-1000-8000-00805F9B34FB";
 	private static BluetoothDevice mRemoteDevice;
 	/**
 	 * Keeps the latest RFCOMM socket so the next connect attempt can close it first; after a
 	 * failed attempt it still holds the closed socket.
 	 */
 	private static BluetoothSocket mSocket = null;
 	/******************************************************/

 	public static boolean m_isMindWaveMobile = false;
	
	/**
	 * Each new instance overwrites the shared adapter with the current default one.
	 */
	public BluetoothManager()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
		
	/**
	 * Also returns false if no instance has been constructed yet, because the field starts out
	 * null.
	 */
	public static boolean IsAvailableBT()
	{
		if (mBluetoothAdapter == null) return false; // device has no bluetooth
		else return true;
	}

	/**
	 * Dereferences the adapter directly, so call it only after IsAvailableBT has returned true.
	 */
	public static boolean IsEnabledBT()
	{
		if (!mBluetoothAdapter.isEnabled()) return false; // bluetooth is turned off
		else return true;
	}
	
	/**
	 * The user's answer arrives in NativeClass.onActivityResult under REQUEST_ENABLE_BT, so
	 * NativeClass.instance must already be attached.
	 */
	public static void ExecutionBT()
	{
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    NativeClass.instance.startActivityForResult(enableBtIntent, NativeClass.REQUEST_ENABLE_BT);	
	}
		
	public static void SettingsBT()
	{    
		Log.d("Unity", "SettingsBT");
	    Intent serverIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS); 
        NativeClass.instance.getActivity().startActivity(serverIntent);
	}
	
	
	
	
	
	public static void AAA() 
	{
		Intent serverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); 
        NativeClass.instance.startActivityForResult(serverIntent, NativeClass.REQUEST_ENABLE_BT);
	}
	
	/**
	 * Returns true as soon as any paired device is named mName and then shows the chooser;
	 * m_isMindWaveMobile is settled later, in the click handler. With no paired devices it returns
	 * false and leaves m_isMindWaveMobile unchanged.
	 */
	public static boolean Test()
	{
		boolean isHeadsetPaired = false;
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		if(pairedDevices.size() > 0) 
		{
			for (BluetoothDevice device : pairedDevices) 
			{
				if (device.getName().equals(mName))
				{
					Log.d("Unity", device.getName());
					Log.d("Unity", device.getAddress());
					Log.d("Unity", device.getType() + "");
					Log.d("Unity", device.getBondState() + "");
					Log.d("Unity", mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) + "");
					Log.d("Unity", "=============================================");

					isHeadsetPaired = true;
					break;
				}
			}
			

			if (isHeadsetPaired)
			{
				// build the selection dialog from the paired devices
				AlertDialog.Builder builder = new AlertDialog.Builder(NativeClass.instance.getActivity());	
				builder.setTitle("\ube14\ub8e8\ud22c\uc2a4 \ud5e4\ub4dc\uc14b \uc5f0\uacb0");
				
			    List<String> listItems = new ArrayList<String>();
				for (BluetoothDevice device : pairedDevices) 
				{
					listItems.add(device.getName());
				}
			    // Appended after the device names, so its index is items.length - 1; with two
			    // paired devices the list has three entries and index 2 is this one.
			    listItems.add("\ucde8\uc18c");
			    
			    final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
			    
    		    builder.setItems(items, new DialogInterface.OnClickListener() 
    		    {	    	
    		        @Override
    		        public void onClick(DialogInterface dialog, int item)
    		        {

    		        	// the last entry is the cancel item
    		        	if (item != items.length - 1)
    		        	{
							// Whichever device entry was tapped, bonding targets the device named
							// mName, and all other devices are skipped.
							for (BluetoothDevice device : pairedDevices) 
							{
								if (device.getName().equals(mName))
								{
				    	            try 
				    	            {
				    	                // Any failure in the reflective lookup or in the call
				    	                // lands in the catch and clears the flag.
				    	                Method method = device.getClass().getMethod("createBond");
				    	                method.invoke(device);
				    	                Log.d("Unity", "device.getBondState() : " + device.getBondState());
				    	                
				    	                // The state is read right after createBond returns.
				    	                if (device.getBondState() == BluetoothDevice.BOND_BONDED)
				    	                {
				    	                	m_isMindWaveMobile = true;
				    	                }
				    	                else
				    	                {
				    	                	m_isMindWaveMobile = false;
				    	                }
				    	            } 
				    	            catch (Exception e) 
				    	            {
				    	            	m_isMindWaveMobile = false;
				    	            }
								}
								else
								{
									continue;
								}
							}
    		        	}
    		        	else
    		        	{
		    	        	m_isMindWaveMobile = false;
    		        	}
    		        }
    		    });
    		       
    		    // The dialog closes only when an item is tapped, so the flag is decided only in
    		    // onClick.
    		    builder.setCancelable(false);
    		    
    		    AlertDialog alert = builder.create();
    		    alert.show();

			}
			else
			{
				m_isMindWaveMobile = false;
			}
		}
		
		return isHeadsetPaired;
	}
	
	/**
	 * Finds a paired device by its name.
	 * @param name device name
	 * @return the matching device, or null
	 */
	public static BluetoothDevice getDeviceFromBondedList(String name)
	{
		BluetoothDevice selectDevice = null;

		// get paired devicelist
		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
		
	    for(BluetoothDevice device : devices)
	    {
            // A null name throws here, while a device with a null name simply fails to match.
            if(name.equals(device.getName()))
            {
                selectDevice = device;
                break;
            }
	    }
        
	    return selectDevice;
	}
	

	public static void connectToSelectdDevice(String selectedDeviceName)
	{

		 // If the name is not bonded, mRemoteDevice is null and the socket call below throws; the
		 // catch turns that into m_isMindWaveMobile = false.
		 mRemoteDevice = getDeviceFromBondedList(selectedDeviceName);

    		Log.d("Unity", "uuid : " + BluetoothDevice.ACTION_UUID);
    		Log.d("Unity", "uuid : " + BluetoothDevice.EXTRA_UUID);
    		
        	UUID uuid1 = UUID.fromString(uuid);
        	Log.d("Unity", "uuid : " + uuid1);
        	
    		try 
    		{
    			if (mSocket != null) mSocket.close(); // the link of an earlier call
        		mSocket = mRemoteDevice.createRfcommSocketToServiceRecord(uuid1);
    			// Blocks the calling thread until the link is up or fails.
    			mSocket.connect();
    			
    			Log.d("Unity", "11111111111111111111111");
    			
    			m_isMindWaveMobile = true;
			} 
    		catch (Exception e) 
    		{
    			Log.d("Unity", "-22222222222222-");
			m_isMindWaveMobile = false;
			try { if (mSocket != null) mSocket.close(); } catch (Exception closeFailed) { } // the socket that failed to connect
    		}
	}
	    
}
