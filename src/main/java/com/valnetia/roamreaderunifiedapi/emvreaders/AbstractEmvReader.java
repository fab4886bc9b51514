/*
 * Adapts Landi readers to the unified reader API. It sets up the Landi communication manager for
 * the current channel, searches for readers over audio jack, Bluetooth and USB, and runs firmware
 * downloads. Discovery results from the SDK callbacks and from a background scan of bonded
 * Bluetooth devices both go through postAvailableDevice. That method drops duplicates using
 * availableDevices and forwards each new device to the listener stored by searchDevices. Because
 * availableDevices is created in searchDevices, discovery callbacks depend on a search having been
 * started. A firmware update on a USB TLV reader first reopens the reader in USB HID mode, then
 * re-enters updateFirmware from the connect callback.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Base implementation for handling Landi readers.
 */
abstract class AbstractEmvReader extends LandiReader implements CommunicationManagerBase.DeviceSearchListener {
  private static final String LOG_TAG = com.valnetia.roamreaderunifiedapi.emvreaders.AbstractEmvReader.class.getSimpleName();

  /**
   * Set by each search and cleared by cancelSearch and release, so discovery callbacks that arrive
   * afterwards are dropped instead of reaching an old listener.
   */
  private SearchListener searchListener;
  protected KeyPadControl mKeyPadControl;
  protected DisplayControl mDisplayControl;
  /**
   * Reused across searches and cleared at the start of each one; it is the duplicate filter for
   * the current search only.
   */
  protected List<Device> availableDevices;

  /**
   * Constructor
   */
  protected AbstractEmvReader() {
    LogUtils.write(LOG_TAG, "Landi API version::" +CommunicationManagerBase.getLibVersion());
  }

  /**
   * Re-initialization is allowed: a headset receiver left from an earlier call is unregistered
   * before the context, status handler and communication manager are replaced.
   */
  @Override
  public boolean initialize(Context applicationContext,
                            DeviceStatusHandler deviceStatusHandler) {
    // the reader may be re-initialized,
    // clean up a previous audio jack registration first
    if (supportsAudioJackInterface()){
      if(null != context && isRegisteredForHeadsetPlugStateUpdates) {
        unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
      }
    }

    // Only the application context is kept, so a passed Activity is not held for the reader's
    // lifetime.
    this.context = applicationContext.getApplicationContext();
    this.currentDeviceStatusHandler = deviceStatusHandler;

    LogUtils.write(LOG_TAG, "initialize::communicationChannel::" + commChannel.toString());
    // updateFirmware checks mCommManager and reports ReaderNotInitialized while it is still null.
    this.mCommManager = CommunicationManagerBase.getInstance(this.commChannel, this.context);

    this.mDisplayControl = this.getDisplayControl();
    this.mKeyPadControl = this.getKeypadControl();
    
    // Bluetooth and USB TLV readers are opened right away; audio jack readers instead wait for the
    // headset plug broadcast.
    if(commChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH ||
            commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
      startOpenDeviceTask(null);
    } else if (supportsAudioJackInterface()){
      // must register for audio jack state changes
      registerAudioJackListener(context,mHeadsetPlugStateReceiver);
      // This flag lets release and a later initialize unregister the receiver only when it was
      // actually registered.
      isRegisteredForHeadsetPlugStateUpdates = true;
    }
    return super.initialize(applicationContext, deviceStatusHandler);
  }

  @Override
  public boolean initialize(Context applicationContext,
                            boolean noDelay, DeviceStatusHandler deviceStatusHandler) {
    // noDelay only replaces bluetoothCommParam before the normal initialize; when false, whatever
    // value is already set stays in use.
    if (noDelay)
      bluetoothCommParam = new BluetoothCommParam((short) 13);
    return initialize(applicationContext, deviceStatusHandler);
  }

  @Override
  public boolean release() {
    LogUtils.write(LOG_TAG, "release::" + commChannel.toString());
    // The receiver is unregistered only on the AUDIOJACK channel, but the flag below is cleared in
    // every case.
    if(supportsAudioJackInterface() && commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK){
      if(isRegisteredForHeadsetPlugStateUpdates) {
        unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
      }
    }
    isRegisteredForHeadsetPlugStateUpdates = false;
    searchListener = null;
    return super.release();
  }

  /**
   * Search devices that work with SDK.
   * The search lasts timeoutMS milliseconds.
   *
   * @param context        Application/Activity context (must not be null)
   * @param searchListener user callback for discovered devices
   */
  @Override
  public void searchDevices(Context context,Boolean paired, Long timeoutMS, SearchListener searchListener) {
    // The RSSI bounds are null, so the search is not filtered by signal strength.
    searchDevices(context,paired, timeoutMS,null,null,searchListener);
  }


  @Override
  public void searchDevices(Context context, Boolean paired, SearchListener searchListener) {
    // The paired flag passes through unchanged; only the timeout falls back to the default
    // duration.
    searchDevices(context,paired,DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS,searchListener);
  }

  @Override
  public void searchDevices(Context context, SearchListener searchListener) {
    // The shortest overload always includes bonded Bluetooth devices.
    searchDevices(context, true, searchListener);
  }

  @Override
  public void searchDevices(Context context ,Boolean paired ,Long timeoutMS, Short rssiStart, Short rssiEnd, SearchListener searchListener){
    // A context already stored by initialize is kept; the argument is used only when none exists
    // yet.
    if (null == this.context)
      this.context = context.getApplicationContext();
    if (null != this.availableDevices) {
      this.availableDevices.clear();
    } else
      this.availableDevices = new ArrayList<>();
    // STEP 1:
    // post the bonded bluetooth devices
    this.searchListener = searchListener;
    // Bonded devices are posted asynchronously while the SDK search runs, so both sources may
    // report the same reader; postAvailableDevice removes the duplicate.
    if(paired) {
      new BluetoothDiscoveryTask().startDiscovery();
    }
    // STEP 2:
    // execute the search with the Landi SDK
    CommunicationManagerBase.SearchMode deviceCommChannel = CommunicationManagerBase.SearchMode.AUDIOJACK;
    // Picks the widest search mode the reader supports. For example, Bluetooth and USB support
    // without audio jack gives BLUETOOTH_USB. With no support flag set, the mode stays AUDIOJACK.
    if (supportsAudioJackInterface() && supportsBluetoothInterface() && supportsUSBInterface())
      deviceCommChannel = CommunicationManagerBase.SearchMode.AUDIOJACK_BLUETOOTH_USB;
    else if (supportsAudioJackInterface() && supportsBluetoothInterface())
      deviceCommChannel = CommunicationManagerBase.SearchMode.AUDIOJACK_BLUETOOTH;
    else if (supportsAudioJackInterface() && supportsUSBInterface())
      deviceCommChannel = CommunicationManagerBase.SearchMode.AUDIOJACK_USB;
    else if (supportsBluetoothInterface() && supportsUSBInterface())
      deviceCommChannel = CommunicationManagerBase.SearchMode.BLUETOOTH_USB;
    else if (supportsBluetoothInterface())
      deviceCommChannel = CommunicationManagerBase.SearchMode.BLUETOOTH;
    else if (supportsUSBInterface())
      deviceCommChannel = CommunicationManagerBase.SearchMode.USB;
    else if (supportsAudioJackInterface())
      deviceCommChannel = CommunicationManagerBase.SearchMode.AUDIOJACK;
    // Both RSSI bounds are needed for a filtered search; if either is null, the search is not
    // filtered by signal strength.
    if(rssiStart == null || rssiEnd == null) {
      CommunicationManagerBase.searchDevices(this, deviceCommChannel, context, timeoutMS);
    }else{
      CommunicationManagerBase.searchDevices(this, deviceCommChannel, context, timeoutMS,rssiStart,rssiEnd);
    }
  }

  /**
   * Cancel searching for available devices
   */
  @Override
  public void cancelSearch() {
    // The listener is cleared before stopping, so devices reported while the search winds down are
    // not delivered.
    searchListener = null;
    CommunicationManagerBase.stopSearchDevices();
  }

  /**
   * Return the bonded bluetooth devices as a list of devices.
   *
   * @return {@link List} of {@link Device} objects, possibly empty.
   */
  @Override
  public List<Device> getAvailableDevices() {
    // Builds a fresh list from the adapter's bonded devices instead of returning availableDevices.
    // It returns an empty list when the device has no Bluetooth adapter.
    List<Device> devices = new ArrayList<Device>();
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (null != bluetoothAdapter) {
      for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
        devices.add(new Device(this.getType(),CommunicationType.Bluetooth,device.getName(),device.getAddress()));

    }
    return devices;
  }

  /**
   * Overridden interface method implementation
   */
  @Override
  public void discoverComplete() {
    if (null != searchListener)
      searchListener.onDiscoveryComplete();
  }

  /**
   * Overridden interface method implementation
   */
  @Override
  public void discoverOneDevice(DeviceInfo deviceInfo) {
    // Maps the SDK's channel to a Device. Audio jack gets the fixed name and id "AUDIOJACK". A
    // Bluetooth result without an identifier leaves foundDevice null, which postAvailableDevice
    // ignores. Every other result is handled as a USB reader.
    Device foundDevice = null;
    EnumMap<Parameter, Object> params = new EnumMap<>(Parameter.class);
    if (supportsAudioJackInterface() && deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
      foundDevice = new Device(this.getType(), CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
    else if(deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
      if(null != deviceInfo.getIdentifier()) {
        // The signal strength travels with the Device under BluetoothDeviceRssi.
        params.put(Parameter.BluetoothDeviceRssi,deviceInfo.getRSSI());
        foundDevice = new Device(this.getType(),CommunicationType.Bluetooth,deviceInfo.getName(),deviceInfo.getIdentifier(),params);
      }
    }else{
      final UsbManager usbManager =
              (UsbManager) context.getSystemService(Context.USB_SERVICE);
      // UsbManager's device list is a map keyed by device name, so get returns null when the name
      // is absent, and UsbDeviceInfo then holds null.
      UsbDevice usbDevice = usbManager.getDeviceList().get(deviceInfo.getName());
      params.put(Parameter.UsbDeviceInfo,usbDevice);
      foundDevice = new Device(this.getType(),CommunicationType.Usb,deviceInfo.getName(),deviceInfo.getIdentifier(),params);

    }

    postAvailableDevice(foundDevice);
  }

  protected void postAvailableDevice(Device device) {
    // Null and already-listed devices are skipped, so the listener sees each device once per
    // search. Equality is Device's own.
    if (null != device
        && !this.availableDevices.contains(device)) {
      LogUtils.write(LOG_TAG,"postAvailableDevice::" + device.toString());
      this.availableDevices.add(device);
      if (null != searchListener)
        searchListener.onDeviceDiscovered(device);
    }
  }

  /** The download of a USB HID update while it runs; cancelFirmwareUpdate suspends it. */
  private volatile download usbHidDownload;

  @Override
  public void cancelFirmwareUpdate() {
    // The field is read once into a local because the update thread sets it to null when the
    // download returns.
    download running = usbHidDownload;
    if (null != running)
      running.cancelDownload();
    else
      super.cancelFirmwareUpdate();
  }

  @Override
  public void updateFirmware(final String updateFilePath, final DeviceResponseHandler responseHandler ) {
    LogUtils.write(LOG_TAG,"Updating firmware via commChannel::" + commChannel);
   // USB TLV readers cannot be updated directly. The status handler calls updateFirmware again
   // once the reader connects in HID mode, and the return keeps the download from starting on the
   // TLV channel.
   if(commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV ) {
      // open the device in USB HID mode first, then update its firmware
     openDeviceInUsbHidMode(new FirmwareUpdateStatusHandler(updateFilePath,responseHandler));
      return;
    }
    // the download runs on a background thread
    new Thread(){
      @Override
      public void run() {

        if(null != mCommManager) {
          // HID downloads use their own download object, stored so cancelFirmwareUpdate can
          // suspend it. It is cleared once downLoad returns, so later cancels go to the
          // superclass.
          if (commChannel ==  CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
            usbHidDownload = new download();
            usbHidDownload.downLoad(mCommManager,updateFilePath,new FirmwareDownloadCallback(responseHandler),true);
            usbHidDownload = null;
          } else
            mCommManager.downLoad(updateFilePath, new FirmwareDownloadCallback(responseHandler));
        }
        else
          postResponseOnUiThread(responseHandler,
              createErrorResponseMap(Command.UpdateFirmware,
                  ErrorCode.ReaderNotInitialized));
      }
    }.start();

  }

  /**
   * override for getting device statistics
   * @param deviceResponseHandler handler receiving the response
   */
  @Override
  public void getDeviceStatistics(final DeviceResponseHandler deviceResponseHandler) {
    LandiReader.ResponseCallback responseCallback
            = new LandiReader.ResponseCallback(deviceResponseHandler);
    // shouldSetupConnection tells the sender whether to open the connection before sending, and
    // responses come back through responseCallback.
    new CommandSender(Command.DeviceStatistics,
            this.getDeviceStatisticsCommand(), mTimeout)
            .execute(shouldSetupConnection(), this, responseCallback);
  }

  /**
   * override for enable firmware upgrade mode
   * @param deviceResponseHandler handler receiving the response
   */
  @Override
  public void enableFirmwareUpdateMode(final DeviceResponseHandler deviceResponseHandler) {
    LandiReader.ResponseCallback responseCallback
            = new LandiReader.ResponseCallback(deviceResponseHandler);
    new CommandSender(Command.EnableFirmwareUpdateMode,
            this.getEnableFirmwareUpdateCommand(), mTimeout).execute(
            shouldSetupConnection(),
            this, responseCallback);
  }


  /**
   * Loads bonded Bluetooth devices on a worker thread and posts them from onPostExecute on the UI
   * thread.
   */
  private class BluetoothDiscoveryTask extends AsyncTask<Void, Void, List<Device>> {

    protected List<Device> loadBondedDevices(Void... params) {
      List<Device> devices = new ArrayList<>();
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (null != bluetoothAdapter) {
        // Bonded devices without an address are skipped, so no Device is built without an
        // identifier.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
          if (null != device.getAddress())
            devices.add(new Device(getType(),CommunicationType.Bluetooth, device.getName(),device.getAddress()));
      }
      return devices;
    }

    protected void postDiscoveredDevices(List<Device> devices) {
      for (Device device : devices)
        postAvailableDevice(device);
    }

    @SuppressLint("NewApi")
    protected void startDiscovery() {
      // The thread pool executor lets this scan run alongside other AsyncTasks instead of queueing
      // behind them on the serial default.
      this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPostExecute(List<Device> cardReaders) {
      postDiscoveredDevices(cardReaders);
    }

    @Override
    protected List<Device> doInBackground(Void... voids) {
      return loadBondedDevices(voids);
    }
  }

  /**
   * Status handler passed to openDeviceInUsbHidMode. Only a connect on the USB_HID channel
   * continues the update; a disconnect or error both end it with CardReaderNotConnected.
   */
  private class FirmwareUpdateStatusHandler implements DeviceStatusHandler {

    String updateFilePath;
    DeviceResponseHandler responseHandler;

    FirmwareUpdateStatusHandler(String updateFilePath, DeviceResponseHandler responseHandler ) {
      this.updateFilePath = updateFilePath;
      this.responseHandler = responseHandler;
    }

    @Override
    public void onConnected() {
      // The channel check stops a loop: if the channel were still USB_TLV, updateFirmware would
      // only reopen the reader again.
      if(commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID)
        updateFirmware(updateFilePath,responseHandler);
      else
        postResponseOnUiThread(responseHandler,
                createErrorResponseMap(Command.UpdateFirmware,
                        ErrorCode.ReaderNotInitialized));
    }

    @Override
    public void onDisconnected() {
      postResponseOnUiThread(responseHandler,
              createErrorResponseMap(Command.UpdateFirmware,
                      ErrorCode.CardReaderNotConnected));
    }

    @Override
    public void onError(String errorMessage) {
      postResponseOnUiThread(responseHandler,
              createErrorResponseMap(Command.UpdateFirmware,
                      ErrorCode.CardReaderNotConnected));
    }
  }

  private class FirmwareDownloadCallback implements DownloadCallback {

    private DeviceResponseHandler responseHandler;

    private FirmwareDownloadCallback(DeviceResponseHandler responseHandler) {
      this.responseHandler = responseHandler;
    }

    @Override
    public void onDownloadProgress(int step, int total) {
      LogUtils.write(LOG_TAG,"onDownloadProgress::" + String.valueOf(step) + "/" + String.valueOf(total));
      // Progress goes out as "step/total"; step 3 of 10 gives "3/10".
      postProgressOnUiThread(responseHandler,
              ProgressMessage.UpdatingFirmware, String.valueOf(step) + "/" + String.valueOf(total));
    }

    @Override
    public void onDownloadError(int errorCode) {
      LogUtils.write(LOG_TAG,"onDownloadError::" + errorCode);
      ErrorCode errorResult;
      // Maps the SDK's negative download codes to ErrorCode values; any other value becomes
      // DOWNLOAD_ERROR_UNKNOWN_ERROR.
      switch (errorCode){
        case -1:
          errorResult = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
          break;
        case -2:
          errorResult =ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
          break;
        case -3:
          errorResult =ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
          break;
        case -4:
          errorResult =ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
          break;
        case -5:
          errorResult =ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
          break;
        case -6:
          errorResult =ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
          break;
        case -7:
          errorResult =ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
          break;
        case -8:
          errorResult =ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
          break;
        case -9:
          errorResult =ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
          break;
        case -10:
          errorResult =ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
          break;
        case -11:
          errorResult =ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
          // A Bluetooth disconnect during the download also reports the reader as disconnected to
          // the status handler from initialize.
          postDeviceStatusOnUiThread(currentDeviceStatusHandler,false,null);
          break;
        case -12:
          errorResult =ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
          break;
        case -13:
          errorResult =ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
          break;
        case -14:
          errorResult =ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
          break;
        case -15:
          errorResult =ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
          break;
        default:
          errorResult =ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
          break;
      }

      EnumMap<Parameter, Object> valueMap =  new EnumMap<>(Parameter.class);
      valueMap.put(Parameter.Command,Command.UpdateFirmware);
      valueMap.put(Parameter.ResponseCode,ResponseCode.Error);
      valueMap.put(Parameter.ErrorCode,errorResult);

      postResponseOnUiThread(responseHandler,valueMap);
      // Dropped after the final report, so this callback no longer holds the caller's handler; any
      // later report is posted with null.
      responseHandler =null;
    }

    @Override
    public void onDownloadComplete() {
      LogUtils.write(LOG_TAG,"onDownloadComplete");
      EnumMap<Parameter, Object> valueMap =  new EnumMap<>(Parameter.class);
      valueMap.put(Parameter.Command,Command.UpdateFirmware);
      valueMap.put(Parameter.ResponseCode,ResponseCode.Success);

      postResponseOnUiThread(responseHandler,valueMap);
      responseHandler =null;
      // report the reader as disconnected after the firmware update
      postDeviceStatusOnUiThread(currentDeviceStatusHandler,false,null);
    }
  }

}
