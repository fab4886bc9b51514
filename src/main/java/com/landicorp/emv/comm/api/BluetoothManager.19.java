package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * 蓝牙管理类
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase
{

	private static Context context; // 指定环境
	private BluetoothAdapter adapter;
	private Lock lock=null;
	private Lock stateLock=null;
	/**
	 * Standard Serial Port Profile service UUID.
	 */
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private short errorCode=-32768;
	private Handler connectHandler=null;
	
	private static boolean aborted = false; // 正在阻塞读取数据的标志
	/**
	 * Set whenever a SetupConnectionThread is created.
	 */
	private short rfCommMethod=-1;// 记录手机支持的连接方式
	private short sleepTime = -1;// 睡眠时间
	private short needPair = -1;// 是否需要配对
	private static Handler errorHandler = null; // 错误处理句柄
	private Handler dataHandler = null; // 数据接收句柄
	private BluetoothCommParam commParam = null; // 通信参数
	
	private boolean ackReceived2=false; // 用户关闭设备时置位，接收线程随之退出
	
	/* 用于测试用的静态变量 */
	private static boolean testMode=false;
	private static short defaultParamFirst=-1;	
	private static short defaultParamSecond=-1;
	private static short defaultParamThird=-1;
	
	private BluetoothAdapter defaultAdapter = null;
	
	private enum StartState
	{
		NOTSTART,
		START
	}

	private enum DownloadState
	{
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}
	
	private int downloadCount2=0;
	
	private class ConnectedThread extends Thread
	{
		private BluetoothSocket socket;
		private final InputStream inStream;
		private final OutputStream outStream;
		
		public ConnectedThread(BluetoothSocket _socket)
		{
			BluetoothLog.w("BluetoothCommManager", "create ExchangeThread");
			socket = _socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try
			{
				tmpIn = _socket.getInputStream();
				tmpOut = _socket.getOutputStream();
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "temp sockets not created", e);
			}
			catch (NullPointerException e)
			{
				BluetoothLog.e("BluetoothCommManager", "ExchangeThread--socket=null,return now", e);
			}
			// If getting the streams fails, both stay null.
			inStream = tmpIn;
			outStream = tmpOut;
		}
		
		@Override
		public void run()
		{
			byte[] buffer = new byte[4096];
			int readLen;
			try
			{
				// Runs until the device is closed by the user.
				while (!ackReceived2)
				{
					// Each poll runs under stateLock, so cancel2 can wait for a poll to finish
					// before closing the socket.
					stateLock.lock();
					if (!defaultAdapter.isEnabled())
					{
						BluetoothLog.w("BluetoothCommManager", "BluetoothAdapter is disabled");
						// Each unlock in an error path is guarded because the thread may not hold
						// the lock at that point.
						if (stateLock != null)
						{
							try
							{
								stateLock.unlock();
							}
							catch (IllegalMonitorStateException e)
							{
								BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
							}
						}
						// Error code 20 is reported only if the device was not closed on purpose.
						if (!ackReceived2 && errorHandler != null)
						{
							Message msg = errorHandler.obtainMessage();
							msg.arg1 = 20;
							msg.obj = null;
							msg.sendToTarget();
						}
						return;
					}					
					if (socket == null)
					{
						BluetoothLog.w("BluetoothCommManager", "socket null");
						stateLock.unlock();
						return;
					}

					// Read only when bytes are already available, so read() returns at once and
					// the lock is never held across a wait for data.
					if (inStream.available() != 0)
					{
						BluetoothLog.w("BluetoothCommManager", "begin read");
						// Raised only around the read, so cancel2 knows to close the socket
						// directly instead of waiting for stateLock.
						aborted = true;
						BluetoothLog.w("BluetoothCommManager", "begin read------22222");
						// The whole buffer is zeroed, but only the first readLen bytes are copied
						// out.
						int buffer_len = buffer.length;
						for (int i = 0; i < buffer_len; i++)
						{
							buffer[i] = 0;
						}
						readLen = inStream.read(buffer);
						aborted = false;
						if (readLen > 0)
						{
							byte[] readBytes = new byte[readLen];
							System.arraycopy(buffer, 0, readBytes, 0, readLen);
							BluetoothLog.e("BluetoothCommManager", "read thread readLen=" + readLen);
							if (dataHandler != null)
							{
								// The message carries what=2, arg1 the byte count and obj a copy
								// of exactly those bytes.
								dataHandler.obtainMessage(2, readLen, -1, readBytes).sendToTarget();
							}
						}
					}
					stateLock.unlock();
					try
					{
						// Sleeping after unlocking gives cancel2 a window to take stateLock
						// between polls.
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				BluetoothLog.w("BluetoothCommManager", "user close device, so exit ExchangeThread");
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");
				if (stateLock != null)
				{
					try
					{
						stateLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
				if (!ackReceived2 && errorHandler != null)
				{
					Message msg = errorHandler.obtainMessage();
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
				if (stateLock != null)
				{
					try
					{
						stateLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
				if (stateLock != null)
				{
					try
					{
						stateLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
		}
		
		public void write(byte[] buffer)
		{
			try
			{
				outStream.write(buffer);
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "Exception during write", e);
				if (errorHandler != null)
				{
					Message msg = errorHandler.obtainMessage();
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
		}
		
		public void cancel2()
		{
			try
			{
				BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()");
				// During a read the lock is held, so the socket is closed without it, which also
				// ends the pending read.
				if (aborted)
				{
					BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag=" + aborted);
					if (socket != null)
					{
						socket.close();
						// Nulling the socket makes the run loop return on its next pass.
						socket = null;
						inStream.close();
						outStream.close();
					}
				}
				else
				{
					boolean tag = false;
					try
					{
						// Waits at most one second for the polling loop; the socket is closed even
						// if the lock was not obtained.
						tag = stateLock.tryLock(1, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
					if (socket != null)
					{
						socket.close();
						socket = null;
						inStream.close();
						outStream.close();
					}
					// Unlock only when tryLock succeeded, since this thread otherwise does not own
					// the lock.
					if (tag)
					{
						stateLock.unlock();
					}
				}
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "close() of connect socket failed", e);
			}
		}
	}

	private enum FrameState
	{
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	};

	private class SetupConnectionThread extends Thread
	{
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		private int triedMethod1;
		private int retries;
		private int triedMethod3;
		
		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothDevice _device)
		{
			device = _device;
			triedMethod1 = 0;
			retries = 0;
			triedMethod3 = 0;
			BluetoothSocket tmp = null;
			BluetoothCommParam temp=loadCommParam(context);
			// Parameters stored on the file system take precedence; commParam is used only when
			// none are stored.
			if(temp==null)
            {
            	BluetoothLog.w("BluetoothCommManager","load par from FileSystem failed, load it from base table");
            	rfCommMethod = commParam.XCP_getRfCommMethod();
            	sleepTime = commParam.XCP_getSleepTime();
            	needPair = commParam.XCP_getNeedPair();
            	BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL+",RfCommMethod="+rfCommMethod+",sleepTime="+sleepTime+",needPair="+needPair);
            }
            else
            {
            	BluetoothLog.w("BluetoothCommManager","load par from FileSystem successful");
            	rfCommMethod = temp.XCP_getRfCommMethod();
            	sleepTime = temp.XCP_getSleepTime();
            	needPair = temp.XCP_getNeedPair();
            	BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL+",RfCommMethod="+rfCommMethod+",sleepTime="+sleepTime+",needPair="+needPair);
            }
            // Test mode overrides both sources with the static test values.
            if(testMode)//测试模式下载入传递进来的参数
            {
            	BluetoothLog.w("BluetoothCommManager","isTestMode-user parameter:needPair="+defaultParamSecond+",rfCommMethod="+defaultParamFirst+ ",sleepTime="+defaultParamThird);
            	needPair=defaultParamSecond;
        		rfCommMethod=defaultParamFirst;
        		sleepTime=defaultParamThird;
            }
            else
            {
            	BluetoothLog.w("BluetoothCommManager","is not in TestMode");
            }
			// Test mode applies to one connection only and is cleared here.
			testMode=false;
			// The static values keep the chosen settings from before the SDK check below.
			defaultParamSecond=needPair;
			defaultParamThird=sleepTime;
			defaultParamFirst=rfCommMethod;
			BluetoothLog.w("BluetoothCommManager","Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
			// Below SDK 10, method 3 is always used, whatever was loaded.
			if (Build.VERSION.SDK_INT < 10)
			{
				BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
				rfCommMethod = 3;
			}
			try
			{
				if(rfCommMethod == 1)//make insecure connection
				{
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=1,phone model=" + Build.MODEL);
					triedMethod1 = 1;
					tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, sppUuid);
				}
				else if (rfCommMethod == 2)
				{
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2,phone model=" + Build.MODEL);
					retries = 1;
					// Method 2 opens an insecure socket on RFCOMM channel 6 directly, without a
					// service lookup.
					tmp = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);
				}
				else if (rfCommMethod == 3)
				{
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3,phone model=" + Build.MODEL);
					triedMethod3 = 1;
					tmp = device.createRfcommSocketToServiceRecord(sppUuid);
				}
				else 
				{
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod is default,phone model=" + Build.MODEL);
					triedMethod3 = 1;
					rfCommMethod = 3;
					tmp = device.createRfcommSocketToServiceRecord(sppUuid);
				}
			}
			catch (IOException e)
			{	
				BluetoothLog.e("BluetoothCommManager", "create() failed", e);
			}
			catch (IllegalArgumentException e)
			{
				BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
				e.printStackTrace();
			}
			// If socket creation threw, socket stays null.
			socket = tmp;
		}
	}

	/**
	 * Stops device discovery when the scan timer fires.
	 */
	private class ScanTimeoutTask extends TimerTask
	{

		@Override
		public void run()
		{
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery();
		}
	}
	
	/**
	 * Receives the passkey as an int.
	 */
	public static interface PasskeyCallBack
	{
		void onPasskey(int passkey);
	}
}
