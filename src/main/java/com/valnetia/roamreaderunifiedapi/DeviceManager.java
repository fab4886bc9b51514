package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ProgressHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * device manager layer providing access to the device reader interaction
 *
 */
public interface DeviceManager
{
    /**
     * Ten seconds (10000 ms), the discovery duration for searchDevices overloads that take no
     * duration.
     */
    Long DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS = 10000L;

    /* 
     *
     * @return the status of the reader
     */
    DeviceStatus getStatus();

    /**
     *
     * @return the type of reader device
     */
    DeviceType getType();

    /**
     *
     * @return The service to manage access to the transactional data associated with the device
     */
    TransactionManager getTransactionManager();

    /**
     *
     * @return configuration manager , provides interface to interact with the reader
     */
    ConfigurationManager getConfigurationManager();

    /**
     * Registers the device status handler and initializes the device
     * @param applicationContext context of android application
     * @param handler handle to manage the device status
     * @return status if initialization is successful or not
     */
    boolean initialize(final Context applicationContext,
                              final DeviceStatusHandler handler);

    /**
     * Register the device status handler
     * @param handler
     */
    void registerDeviceStatusHandler(final DeviceStatusHandler handler);

    /**
     *
     * @param calibrationParameters instance of calibration parameters containing configuration
     *                              for the device
     */
    boolean initialize(final Context context, final DeviceStatusHandler handler,
                                   CalibrationParameters calibrationParameters);

    /**
     * Initializes the device
     * @param context current context of the application
     * @param supportEMV whether EMV is supported
     * @param handler device status handler to manage the callback of device status
     *
     */
    boolean initialize(final Context context, final boolean supportEMV,
                               final DeviceStatusHandler handler);

    /**
     * releases the library
     */
    boolean release();

    /**
     * release the library with callback
     * @param releaseHandler receives the callback
     */
    void release(final ReleaseHandler releaseHandler);

    /**
     * get the status if reader device is ready for doing transactions
     * @return true/false
     */
    boolean isReady();


    /**
     * Requests to pair with device via given listener.
     *
     * @param listener pairing listener to manage pairing results
     */
    void requestPairing(AudioJackPairingListener listener);

    /**
     * Requests to pair with device via given listener and gets the detected device
     * via AudioJackPairingListenerWithDevice interface.
     *
     * @param listener pairing listener to manage pairing results
     */
    void requestPairing(final AudioJackPairingListenerWithDevice listener);

    /**
     * Informs pairing result to the device
     * @param result true if paired with device, false otherwise
     */
    void confirmPairing(Boolean result);

    /**
     * Starts a search for Bluetooth devices.
     *
     * @param context current application context provided by the containing application
     * @param scanForLEDevice true if LE devices should be searched
     * @param durationInMilliseconds duration of the search in milliseconds
     * @param bleReaderVendorID vendor id for ble scanning tuple
     * @param bleReaderProductID product id for ble scanning tuple
     * @param searchListener receives the search results
     */
    void searchDevices(Context context,
                              Boolean scanForLEDevice,
                              Long durationInMilliseconds, Short bleReaderVendorID,
                              Short bleReaderProductID,
                              SearchListener searchListener);

    /**
     * Starts a search for Bluetooth devices.
     *
     * @param context current application context provided by the containing application
     * @param scanForLEDevice true if LE devices should be searched
     * @param durationInMilliseconds duration of the search in milliseconds
     * @param searchListener receives the search results
     */
    void searchDevices(final Context context,
                              final Boolean scanForLEDevice,
                              final Long durationInMilliseconds,
                              final SearchListener searchListener);

    /**
     * Starts a search for Bluetooth devices.
     *
     * @param context current application context provided by the containing application
     * @param scanForLEDevice true if LE devices should be searched
     * @param searchListener receives the search results
     */
    void searchDevices(final Context context,
                              final Boolean scanForLEDevice,
                              final SearchListener searchListener);

    /**
     * Starts a search for Bluetooth devices.
     *
     * @param context current application context provided by the containing application
     * @param searchListener receives the search results
     */
    void searchDevices(final Context context, final SearchListener searchListener);

    /**
     * cancels the search of Bluetooth devices
     */
    void cancelSearch();
    
    /**
     * notifies the device for change of firmware update mode
     *
     * @param deviceResponseHandler  will return success/error depending on operation status
     */
    void enableFirmwareUpdateMode(final DeviceResponseHandler deviceResponseHandler);

    /**
     * updates the reader firmware
     *
     * @param filePath             provides the location of the file containing the firmware update for the device
     */
    void updateFirmware(final String filePath, final DeviceResponseHandler deviceResponseHandler);

    /**
     * cancels the ongoing firmware update 
     */
    void cancelFirmwareUpdate();

    /**
     * retrieves the battery status of the device 
     */
    void getBatteryStatus(DeviceResponseHandler deviceResponseHandler);

    /**
     * retrieves the battery level and charging status of the device 
     */
    void getBatteryLevelWithChargingStatus(final DeviceResponseHandler deviceResponseHandler);

    /**
     * retrieves the device statistics
     */
    void getDeviceStatistics(DeviceResponseHandler deviceResponseHandler);

    /**
     * Starts calibration for Audio Jack reader
     * @param handler to obtain call back for completion of trying to detect reader
     */
    void startCalibration(Context context, CalibrationListener handler);

    /**
     * Stops calibration for Audio Jack reader
     */
    void stopCalibration(Context context);

    /**
     * Stops the initialization of the device
     */
    void stopInitialization();

    /**
     * Reports which communication channel the manager is using.
     */
    CommunicationType getActiveCommunicationType();

    /**
     * Uses the audio jack to power on the reader; the outcome is reported through the callback.
     */
    void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback);

    /**
     * Register Progress Handler for progress handler
     * @param progressHandler
     */
    void registerProgressHandler(ProgressHandler progressHandler);

    /**
     * Unregister Progress Handler for progress handler
     * @param progressHandler
     */
    void unregisterProgressHandler(ProgressHandler progressHandler);

}
