package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.FrameParseException;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	
	private enum ScanState {
		NOTSTART,
		START
	}
	
	private enum FrameState {
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX
	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery();
		}
	}

	private class SetupConnectionThread extends Thread {
		private BluetoothSocket socket;
		private int retries;

		public void cancel3() {
			try {
				BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()");
				// When aborted is set, the socket is closed at once without waiting for stateLock.
				if(aborted){
					BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()--readBlockFlag=" + aborted);

					if(this.socket != null){
						this.socket.close();
						// Clearing the field makes a repeated cancel3 skip the close.
						this.socket = null;
					}
				}
				else{
					//wait at most one second for the socket lock, close the socket either way
					boolean getflag = false;
					try {
						// If tryLock times out or is interrupted, getflag stays false and the
						// socket is still closed without holding stateLock.
						getflag = stateLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()--get socketObjectLock");

					if(this.socket != null){
						this.socket.close();
						this.socket = null;
					}
					// Unlock only when tryLock returned true, because on timeout or interrupt this
					// thread does not hold stateLock.
					if(getflag){
						stateLock.unlock();
					}
				}
				
			} catch (IOException e) { 
	        	BluetoothLog.e("BluetoothCommManager", "unable to close socket,socket during connection failure", e);
	        }
		}
	}

	private class UnpackDataThread extends Thread {
		@Override
		public void run(){
			Looper.prepare();

			// The Handler binds to the Looper prepared on this thread, so frames are parsed here.
			// dataHandler stays null until this line has run.
			dataHandler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.w("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + Integer.toString(msg.arg1));

					switch(msg.what){
					// Only what == 2 carries a byte[] in obj. Other codes are ignored.
					case 2:
						byte []readBuffer = (byte[]) msg.obj;
						
						//data frame
						BluetoothLog.w("BluetoothCommManager", "data len=" + Integer.toString(readBuffer.length));
						try {
						    //call frame parser service
							UnPackBluetoothFrame(readBuffer, readBuffer.length);
						} catch (FrameParseException e) {
							BluetoothLog.e("BluetoothCommManager", e.toString());
							
							// With no errorHandler set, a parse failure is only logged.
							if(errorHandler != null){
								Message errorMsg = errorHandler.obtainMessage();
								errorMsg.arg1 = 7;
								errorMsg.obj =null;
								errorMsg.sendToTarget();
							}
						}
						
						break;
					default:
						break;
					}
				}
			};

			Looper.loop();
		}
	}

	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			lock.lock();

			// The ack timeout is reported only while getStatus() is 3. In any other state it is
			// dropped.
			if(getStatus() == 3 && errorHandler != null){
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				Message errorMsg = errorHandler.obtainMessage();
				errorMsg.arg1 = 5;
				errorMsg.obj =null;
				errorMsg.sendToTarget();
			}
			
			lock.unlock();
		}
	}
	
	private class WaitDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			
			// Takes dataLock before lock; other code taking both must use the same order.
			synchronized(dataLock){
				lock.lock();
				if(errorHandler != null){
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message errorMsg = errorHandler.obtainMessage();
					errorMsg.arg1 = 14;
					errorMsg.obj =null;
					errorMsg.sendToTarget();
				}
				lock.unlock();
			}
		}
	}

	//fetches the default adapter on the looper's thread and wakes the waiting caller
	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized(adapterLock){
				if(msg.what == 1){
					// defaultAdapter is assigned under adapterLock before notify, so the woken
					// waiter sees it.
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}

	//reports the end of a search once, after stopDiscovery or a timeout
	private class SearchCompleteHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized(searchLock){
				if(msg.what == 1 && searchListener != null){
					BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout! isSearchComplete:" + searchComplete);
					// A later completion message finds searchComplete already true and skips
					// discoverComplete.
					if(!searchComplete){
						searchComplete = true;
						searchListener.discoverComplete();
					}
				}
			}
		}
	}

	private Lock lock = null;
	private Lock stateLock = null;
	private boolean ready = false;
	private boolean setupSuccess = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private CommunicationCallBack callback = null;
	/**
	 * Starts at Short.MIN_VALUE.
	 */
	private short frameNumber = -32768;
	private Handler connectHandler = null;
	
	/**
	 * Static, so aborted and errorHandler are shared by every instance.
	 */
	private static boolean aborted = false;
	private boolean searchComplete=false;
	private static Handler errorHandler = null;
	private Handler dataHandler = null;
	private Object dataLock = new Object();
	private CommunicationManagerBase.DeviceSearchListener searchListener = null;
	private BluetoothAdapter defaultAdapter = null;
	private Object adapterLock = new Object();
	private Object searchLock = new Object();
	
}
