package com.ellara.thinkgeartest;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrozo.connection.EEGPower;
import com.obrozo.connection.TgStreamHandler;
import com.obrozo.connection.TgStreamReader;
import com.obrozo.connection.DataType.MindDataType;
import com.unity3d.player.UnityPlayer;

/**
 * Wraps TgStreamReader. Readings are cached in static fields, so each getter returns the latest
 * value until it is overwritten.
 */
public class ThinkgearPlugins extends Fragment
{
	private final static int MSG_UPDATE_BAD_PACKET = 1001;
	private final static int MSG_UPDATE_STATE = 1002;
	
    private BluetoothAdapter mBluetoothAdapter;
    private TgStreamReader tgStreamReader;
    private boolean isImportSavaData = false;
    private boolean isPressing = false;
    private String mStrDelimiter = "\n";
    
    private static ThinkgearPlugins instance = null;
	private static String saveAttention = "";
	private static String saveMeditation = "";
	private static int m_RAW = 0;
	private static int m_PoolSig = 0;
	private static int m_Att = 0;
	private static int m_Med = 0;
	private static String m_EEG = "";
	private static boolean m_ConnectionStates = false;
	private static boolean m_noData = false;


    private int badPacketCount = 0;

	// 자신의 객체 얻기
    public static ThinkgearPlugins getInstance()
	{
		// Creates and attaches the fragment under tag "ThinkgearPlugins" once. Later calls reuse
		// it.
		if (instance == null)
		{
			instance = new ThinkgearPlugins();
			
			UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
			.add(instance, "ThinkgearPlugins").commit();
		}

		return instance;
	}
    

    /**
     * get the current saved attention data
     * @return  current saved attention data
     */
	public static String GetSaveAttention()
	{
		return saveAttention;
	}

	
    /**
     * get the current saved meditation data
     * @return  current saved meditation data
     */
	public static String GetSaveMeditation()
	{
		return saveMeditation;
	}
	
    /**
     * get the current raw data
     * @return  current raw data
     */
	public static int GetMindData_RAW()
	{
		return m_RAW;
	}
	
    /**
     * whether the headset reported that it has no data
     * @return  current no data flag
     */
	public static boolean GetPoorSignal_NoData()
	{
		return m_noData;
	}	
	
    /**
     * get the current poor signal value
     * @return  current poor signal value
     */
	public static int GetMindData_PoolSig()
	{
		return m_PoolSig;
	}

	
    /**
     * get the current attention data
     * @return  current attention data
     */
	public static int GetMindData_Att()
	{
		return m_Att;
	}

    /**
     * get the current meditation data
     * @return  current meditation data
     */
	public static int GetMindData_Med()
	{
		return m_Med;
	}

    /**
     * get the current eeg data
     * @return  current eeg data
     */
	public static String GetMindData_EEG() 
	{
		return m_EEG;
	}
	
	/**
	 * @return whether the headset is connected
	 */
	public static boolean GetConnectionStates() 
	{
		return m_ConnectionStates;
	}
	
	/**
	 * 주어진 문자열을 헤드셋 모듈로 시리얼통신으로 전송한다.
	 * @param msg
	 */
	public void SendData(String msg)
	{
      // Every command is terminated with mStrDelimiter. getBytes() with no argument uses the
      // platform default charset.
      String command = msg + mStrDelimiter;
	   
       try 
       {
    	   // Any exception is only logged, including one from tgStreamReader still being null
    	   // before Initialize.
    	   tgStreamReader.sendCommandtoDevice(command.getBytes());
    	   Log.d("Unity", "메시지 전송 : " + command);
       } 
       catch (Exception e) 
       {
    	   Log.d("Unity", "메시지 전송 실패!");
       }
	}

    /**
     * delete the saved data,for test
     */
    public void DeleteSavadata()
    {
    	saveAttention =  "";
    	saveMeditation =  "";
    }

    /**
     * get the bluetooth adapter and connect to the headset if not connected yet
     */
    public void Initialize()
    {
        Log.d("Unity", "Initialize...");
        // The bad-packet count restarts at zero on each Initialize.
        badPacketCount = 0;

        try
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing or disabled adapter is only logged, and execution continues with it.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            {
                Log.d("Unity", "Please enable your Bluetooth and re-run this program !");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("Unity", "Error : " + e.getMessage());
            return;
        }

        // Skips reconnecting while connected. Otherwise a new reader replaces the old one.
        // m_ConnectionStates becomes true only on STATE_CONNECTED and false only on STATE_GET_DATA_TIME_OUT.
        if (!m_ConnectionStates)
        {
            tgStreamReader = new TgStreamReader(mBluetoothAdapter, callback);
            tgStreamReader.setGetDataTimeOutTime(6);
            tgStreamReader.connect();
            Log.d("Unity", "Initialize isBTConnected : " + tgStreamReader.isBTConnected());
        }
    }


    /**
     * using connectionStates demon,check the headset current state
     */
    private TgStreamHandler callback = new TgStreamHandler() 
    {

        @Override
        public void onStatesChanged(int connectionStates)
        {
            Log.d("Unity", "connectionStates change to: " + connectionStates);
            // Every state, including unlisted ones, is still forwarded below as MSG_UPDATE_STATE.
            switch (connectionStates)
            {
                case TgStreamReader.STATE_CONNECTED:
                    Log.d("Unity", "Connected");
                    m_ConnectionStates = true;
                    tgStreamReader.start();                
                    break;
                case TgStreamReader.STATE_WORKING:
                    tgStreamReader.startRecordRawData();
                    break;
                case TgStreamReader.STATE_GET_DATA_TIME_OUT:
                    m_ConnectionStates = false;
                    tgStreamReader.stopRecordRawData();
                    Log.d("Unity", "Get data time out!");
                    break;
            }
        
            // Callbacks post to LinkDetectedHandler, so the static fields are written on the
            // thread whose Looper created that handler.
            Message msg = LinkDetectedHandler.obtainMessage();
            msg.what = MSG_UPDATE_STATE;
            msg.arg1 = connectionStates;
            LinkDetectedHandler.sendMessage(msg);
        }

        @Override
        public void onRecordFail(int flag) 
        {
            Log.d("Unity", "onRecordFail: " +flag);
        
        }

        @Override
        public void onChecksumFail(byte[] payload, int length, int checksum)
        {

            // Counts checksum failures until Initialize resets the count.
            badPacketCount ++;
            Message msg = LinkDetectedHandler.obtainMessage();
            msg.what = MSG_UPDATE_BAD_PACKET;
            msg.arg1 = badPacketCount;
            LinkDetectedHandler.sendMessage(msg);

        }

        @Override
        public void onDataReceived(int datatype, int data, Object obj)
        {
            Message msg = LinkDetectedHandler.obtainMessage();
            // msg.what carries the reader's datatype unchanged, so datatypes share a value space
            // with 1001 and 1002.
            msg.what = datatype;
            msg.arg1 = data;
            msg.obj = obj;
            LinkDetectedHandler.sendMessage(msg);
        }

    };

    /**
     * UI Handler deal with the different message
     */
    private Handler LinkDetectedHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg)
        {
            // MSG_UPDATE_STATE and MSG_UPDATE_BAD_PACKET fall to default and change nothing.
            switch (msg.what)
            {
                case MindDataType.CODE_MEDITATION:
                    m_Med = msg.arg1;
                    // Saved strings grow without bound as "<value> ," entries, for example 40 then
                    // 55 gives "40 ,55 ,". Only DeleteSavadata clears them.
                    if(isImportSavaData) saveMeditation += m_Med + " ,";
                    break;
                case MindDataType.CODE_ATTENTION:
                    m_Att = msg.arg1;
                    if(isImportSavaData) saveAttention += m_Att + " ,";
                    break;
                case MindDataType.CODE_POOR_SIGNAL:
                	// Poor-signal codes decide whether attention and meditation get appended. 231
                	// and 236 turn appending on, and 0, 200, 237, 238 and 239 turn it off. 233
                	// sets m_noData, which nothing here resets.
                    m_PoolSig = msg.arg1;
                    if(m_PoolSig==200){
                        isPressing = true;
                        isImportSavaData = false;
                    }
                    if(m_PoolSig==0){
                        isImportSavaData = false;
                        if(isPressing){
                            isPressing = false;
                        }
                    }
                    if(m_PoolSig==231){
                        isImportSavaData = true;
                    }
                    if(m_PoolSig==233){
                    	m_noData = true;
                    }                    
                    if(m_PoolSig==236){
                        isImportSavaData = true;
                    }
                    if(m_PoolSig==237){
                        isImportSavaData = false;
                    }
                    if(m_PoolSig==238){
                        isImportSavaData = false;
                    }
                    if(m_PoolSig==239){
                        isImportSavaData = false;
                    }

                    break;               
                case MindDataType.CODE_RAW:
                    m_RAW = msg.arg1;
                    break;                
                case MindDataType.CODE_EEGPOWER:
		        // msg.obj is cast unchecked, so CODE_EEGPOWER must carry an EEGPower. A power that
		        // fails isValidate leaves m_EEG at its previous value.
		        EEGPower power = (EEGPower)msg.obj;
		        if(power.isValidate())
		        {
		                   String eegPowerData = 
		                   power.delta + "," +
		                   power.theta + "," +
		                   power.lowAlpha + "," +
		                   power.highAlpha + "," +
		                   power.lowBeta + "," +
		                   power.highBeta + "," +
		                   power.lowGamma + "," +
		                   power.middleGamma;
		                   
		                   // Eight comma-separated bands from delta to middleGamma, for example
		                   // "1,2,3,4,5,6,7,8".
		                   m_EEG = eegPowerData;
					}
				break;
                default:           
                    break;
            }
             super.handleMessage(msg);
        }
      
    };

}
