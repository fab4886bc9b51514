package com.landicorp.liu.comm.api;

/**
 * How to open the Bluetooth link: the RFCOMM socket method (1 insecure service record, 2 insecure
 * channel 6, 3 service record, -1 default), the sleep before connecting in ms, and whether to
 * pair first (1) or not (0). A parameter number 1 to 12 names one of the BluetoothManager's test
 * sets instead, 13 means no delay. CommParamLoader saves and loads the values through the XCP_
 * methods.
 */
public class BluetoothCommParam {
	/**
	 * 0 unless the number constructor is used; 1 to 12 pick a test set, 13 means no delay.
	 */
	public short bluetoothParamNumber = 0;
	/**
	 * -1 selects the default socket method.
	 */
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;

	public BluetoothCommParam() {
	}

	/**
	 * Only the number is set; the method, sleep and pair fields stay -1.
	 */
	public BluetoothCommParam(short paramNumber) {
		this.bluetoothParamNumber = paramNumber;
	}

	/**
	 * Leaves the parameter number at 0.
	 */
	public BluetoothCommParam(short rfCommMethod, short sleepTime, short needPair) {
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;
	}

	public short getBluetoothParamNumber() {
		return bluetoothParamNumber;
	}

	public short XCP_getRfCommMethod() {
		return rfCommMethod;
	}

	public void XCP_setRfCommMethod(short rfCommMethod) {
		this.rfCommMethod = rfCommMethod;
	}

	public short XCP_getSleepTime() {
		return sleepTime;
	}

	public void XCP_setSleepTime(short sleepTime) {
		this.sleepTime = sleepTime;
	}

	public short XCP_getNeedPair() {
		return needPair;
	}

	public void XCP_setNeedPair(short needPair) {
		this.needPair = needPair;
	}

	/**
	 * Lists all four values, for logging.
	 */
	@Override
	public String toString() {
		return "BluetoothCommParam[paramNumber=" + bluetoothParamNumber + ",rfCommMethod=" + rfCommMethod
				+ ",sleepTime=" + sleepTime + ",needPair=" + needPair + "]";
	}
}
