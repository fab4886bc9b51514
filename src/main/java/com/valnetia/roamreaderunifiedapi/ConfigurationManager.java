package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

/**
 * Represents the service to control reader configuration
 *
 */
@SuppressWarnings("unused")
public interface ConfigurationManager
{

    /**
     * Beep settings. Each flag is a Boolean, so it may be null.
     */
    void configureBeep(Boolean libraryBeep, Boolean onSuccessBeep, Boolean onFailureBeep,
                       DeviceResponseHandler deviceResponseHandler);

    /**
     * The command is given as a hex string and its result arrives on the handler.
     */
    void sendRawcommand(String hexCommand, DeviceResponseHandler deviceResponseHandler);

    void loadSessionKey(Integer keyIndex, String keyset,
                        String keyHolder, String keyName,
                        String key, String kcv,
                        DeviceResponseHandler deviceResponseHandler);
    /**
     * Setting the time for the device to enter the lower power energy saver state after the last command or
     * activity takes place.
     *
     * @param timeoutMinutes minutes after which, if there is no communication with the device or
     *                       no activity from the user the device will enter energy saver state.
     * @param deviceResponseHandler will get a call back
     */
    void setEnergySaverModeTime(final Integer timeoutMinutes,
                                DeviceResponseHandler deviceResponseHandler);

    /**
     * Setting the time for the device to enter the shut down state after the last command or
     * activity takes place.
     *
     * @param timeoutInMinutes minutes after which, if there is no communication with the device or
     *                         no activity from the user the device will enter shut down state.
     * @param deviceResponseHandler will get a call back
     */
    void setShutDownModeTime(final Integer timeoutInMinutes,
                             DeviceResponseHandler deviceResponseHandler);

    /**
     * Gets the device capabilities
     * @param deviceResponseHandler will get a call back
     */
    void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler);

    /**
     * Clear the Public Key list from reader
     * @param deviceResponseHandler will get a call back
     */
    void clearPublicKeys(DeviceResponseHandler deviceResponseHandler);

    /**
     * Clear the AID list from reader
     * @param deviceResponseHandler will get a call back
     */
    void clearAIDSList(DeviceResponseHandler deviceResponseHandler);

    /**
     * Returns the list of devices in case of the manual activation
     * @return the list of devices
     */
    List<Device> getAvailableDevices();

    /**
     * Activates the selected device and get the required credentials
     * @param device contains the information of device for activation
     * @return return true if device is ready to initialize
     */
    Boolean activateDevice(Device device);

    /**
     * Factory reset of the device
     * @param deviceResponseHandler will get a call back
     */
    void resetDevice(DeviceResponseHandler deviceResponseHandler);

    /**
     * Retrieve the ksn of reader
     * @param deviceResponseHandler will get a call back
     */
    void retrieveKSN(DeviceResponseHandler deviceResponseHandler);

    /**
     * Submits aid
     * @param aids set of application identifiers
     * @param deviceResponseHandler will get a call back
     */
    void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler deviceResponseHandler);

    /**
     * submits aid list with TLV values
     * @param aidWithTLVs set of application identifiers
     * @param deviceResponseHandler will get a call back
     */
    void submitAIDWithTLVDataList(Set<ApplicationIdentifier> aidWithTLVs,
                                  DeviceResponseHandler deviceResponseHandler);

    /**
     * Sets parameters for user interface
     * @param deviceResponseHandler will get a call back
     */
    void setUserInterfaceOptions(DeviceResponseHandler deviceResponseHandler);

    /**
     * Submit PublicKey
     * @param key the public key
     * @param deviceResponseHandler will get a call back
     */
    void submitPublicKey(PublicKey key, DeviceResponseHandler deviceResponseHandler);

    /**
     * Revoke Public Key
     * @param key the public key
     * @param deviceResponseHandler will get a call back
     */
    void revokePublicKey(PublicKey key, DeviceResponseHandler deviceResponseHandler);

    /**
     * Sets parameters for amount DOL
     * @param amountDOLs list of parameters
     * @param amountDOLResponseHandler will get a call back
     */
    void setAmountDOL(List<Parameter> amountDOLs,
                      DeviceResponseHandler amountDOLResponseHandler);

    /**
     * Unlike setAmountDOL, this variant takes no handler, so it gives no device response.
     */
    void setExpectedAmountDOL(List<Parameter> amountDOLs);

    /**
     * Sets parameters for response DOL
     * @param responseDOLs list of parameters
     * @param responseDOLResponseHandler will get a call back
     */
    void setResponseDOL(List<Parameter> responseDOLs,
                        DeviceResponseHandler responseDOLResponseHandler);

    /**
     * Takes no handler, so no device response is reported.
     */
    void setExpectedResponseDOL(List<Parameter> responseDOLs);

    /**
     * Sets parameters for online DOL
     * @param onlineDOLs list of parameters
     * @param onlineDOLResponseHandler will get a call back
     */
    void setOnlineDOL(List<Parameter> onlineDOLs,
                      DeviceResponseHandler onlineDOLResponseHandler);

    /**
     * Takes no handler, so no device response is reported.
     */
    void setExpectedOnlineDOL(List<Parameter> onlineDOLs);

    /**
     * Sets parameters for contactless online DOL
     * @param onlineDOLs list of parameters
     * @param onlineDOLResponseHandler will get a call back
     */
    void setContactlessOnlineDOL(List<Parameter> onlineDOLs,
                                 DeviceResponseHandler onlineDOLResponseHandler);

    /**
     * Sets parameters for contactless response DOL
     * @param responseDOLs list of parameters
     * @param responseDOLResponseHandler will get a call back
     */
    void setContactlessResponseDOL(List<Parameter> responseDOLs,
                                   DeviceResponseHandler responseDOLResponseHandler);

    /**
     * The contactless online DOL variant, with no handler.
     */
    void setExpectedContactlessOnlineDOL(List<Parameter> onlineDOLs);

    /**
     * The contactless response DOL variant, with no handler.
     */
    void setExpectedContactlessResponseDOL(List<Parameter> responseDOLs);

    /**
     * Enable contactless device capability
     * @param enableResponseHandler will get a call back
     */
    void enableContactless(DeviceResponseHandler enableResponseHandler);

    /**
     * Configure contactless transaction options.
     * @param deviceResponseHandler will get a call back
     */
    void configureContactlessTransactionOptions(Boolean isCTLSAmountCapped, Boolean isCTLSOfflineAuthentication,
                                                Boolean isCTLSOfflineDataAuthentication, Boolean isCTLSDynamicReader,
                                                Boolean isOfflineEMVTransac, Boolean supportsBalance,
                                                Boolean supportsPayWave, Boolean supportsZip, Boolean supportsMag,
                                                DeviceResponseHandler deviceResponseHandler);

    /**
     * Configure contactless transaction options and timeout.
     * @param timeoutInSeconds contactless transaction timeout in seconds
     * @param deviceResponseHandler will get a call back
     */
    void configureContactlessTransactionOptions(Boolean isCTLSAmountCapped, Boolean isCTLSOfflineAuthentication,
                                                Boolean isCTLSOfflineDataAuthentication, Boolean isCTLSDynamicReader,
                                                Boolean isOfflineEMVTransac, Boolean supportsBalance,
                                                Boolean supportsPayWave, Boolean supportsZip, Boolean supportsMag,
                                                Integer timeoutInSeconds, DeviceResponseHandler deviceResponseHandler);

    /**
     * Configure contactless transaction options and timeout.
     * @param timeoutInSeconds contactless transaction timeout in seconds
     * @param deviceResponseHandler will get a call back
     */
    void configureContactlessTransactionOptions(Boolean isCTLSAmountCapped,
                                                Boolean isCTLSOfflineAuthentication,
                                                Boolean isCTLSOfflineDataAuthentication,
                                                Boolean isCTLSDynamicReader,
                                                Boolean isOfflineEMVTransac,
                                                Boolean supportsBalance,
                                                Boolean supportsPayWave,
                                                Boolean supportsZip,
                                                Boolean supportsMag,
                                                Boolean isDPASEmvSupported,
                                                Boolean isDPASMsrSupported,
                                                Integer timeoutInSeconds,
                                                DeviceResponseHandler deviceResponseHandler);

    /**
     * Disable contactless device capability
     * @param disableResponseHandler will get a call back
     */
    void disableContactless(DeviceResponseHandler disableResponseHandler);

    /**
     * Submit contactless aid list to device
     * @param contactlessAIDs the list of contactless AIDs
     * @param loadAIDRH will get a call back
     */
    void submitContactlessAIDList(Set<ApplicationIdentifier> contactlessAIDs,
                                             DeviceResponseHandler loadAIDRH);

    /**
     * Set the command timeout for device communication
     */
    void setCommandTimeout(Integer timeoutInMilliseconds);

    /**
     * Get the DisplayControl of the reader
     * @return returns the display control is reader supports otherwise not supported display control
     */
    DisplayControl getDisplayControl();

    /**
     * returns the keypad control if device supports keypad otherwise not supported keypad control
     * @return the keypad control implementation
     */
    KeyPadControl getKeypadControl();

    /**
     * Reads the reader version.
     *
     * @param deviceResponseHandler will get a call back
     */
    void readVersion(DeviceResponseHandler deviceResponseHandler);

    /**
     * Makes the reader beep
     *
     * @param deviceResponseHandler will get a call back
     */
    void generateBeep(DeviceResponseHandler deviceResponseHandler);

    /**
     * Overload of setUserInterfaceOptions that takes an explicit timeout, language, extended
     * language byte and time zone byte.
     */
    void setUserInterfaceOptions(final Integer timeout,
                                 final LanguageCode language,
                                 final Byte languageExtended,
                                 final Byte timeZone,
                                 DeviceResponseHandler deviceResponseHandler);

    /**
     * Read Key Mapping Info
     *
     * @param deviceResponseHandler will get a call back
     */
    void readKeyMappingInfo(DeviceResponseHandler deviceResponseHandler);

    /**
     * The result arrives on the handler.
     */
    void readCertificateFilesVersion(DeviceResponseHandler deviceResponseHandler);

    /**
     * Enable RKI mode
     *
     * @param deviceResponseHandler will get a call back
     */
    void enableRkiMode(DeviceResponseHandler deviceResponseHandler);

    /**
     * Triggers RKI
     *
     * @param certificateName = Name of certificate to be loaded.
     * @param deviceResponseHandler will get a call back
     */
    void triggerRki(String certificateName, DeviceResponseHandler deviceResponseHandler);

    /**
     * To get firmware checksum.
     *
     * @param firmwareChecksumType type of the checksum to read
     * @param deviceResponseHandler will get a call back
     */
    void getFirmwareChecksumInfo(final FirmwareChecksumType firmwareChecksumType, final DeviceResponseHandler deviceResponseHandler);

    /**
     * Sets the version of the specified component
     * @param firmwareComponentType
     * @param firmwareVersion
     * @param deviceResponseHandler
     */
    void setFirmwareVersion(final FirmwareComponentType firmwareComponentType,
                            final String firmwareVersion, final DeviceResponseHandler deviceResponseHandler);

    /**
     * Gets the version of the specified component
     * @param firmwareComponentType
     * @param deviceResponseHandler
     */
    void getFirmwareVersion(final FirmwareComponentType firmwareComponentType, final DeviceResponseHandler deviceResponseHandler);
}
