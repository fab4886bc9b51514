package com.valnetia.roamreaderunifiedapi.data;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * Device class used to represent the device and all the information that correspond to said device.
 */
public final class Device implements Serializable
{
    /**
     * The device type.
     *
     * @see DeviceType
     */
    private DeviceType deviceType;

    /**
     * The communication type to be used.
     *
     * @see CommunicationType
     */
    private CommunicationType connectionType;

    /**
     * The device name.
     */
    private String name;

    /**
     * The device identifier.
     * This is the MAC address for Bluetooth devices, the device id for USB devices and "AUDIOJACK"
     * for Audio Jack devices.
     */
    private String identifier;

    /**
     * Additional device information keyed by {@link Parameter}, e.g. the UsbDevice for USB devices
     * or the RSSI for Bluetooth devices.
     *
     * @see Parameter
     */
    private EnumMap deviceInfo;

    /**
     * Default device constructor.
     *
     * @param deviceType
     *          The device type ({@link DeviceType}).
     * @param connectionType
     *          The communication type to be used later ({@link CommunicationType}).
     * @param name
     *          The device name.
     * @param identifier
     *          The device identifier.
     */
    public Device(DeviceType deviceType, CommunicationType connectionType,
                  String name, String identifier)
    {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
        // Always starts with an empty map so getDeviceInfo never returns null for this
        // constructor.
        deviceInfo = new EnumMap(Parameter.class);
    }

    /**
     * Device constructor, if you also want to store additional device information.
     *
     * @param deviceType
     *          The device type ({@link DeviceType}).
     * @param connectionType
     *          The communication type to be used later ({@link CommunicationType}).
     * @param name
     *          The device name.
     * @param identifier
     *          The device identifier.
     * @param deviceInfo
     *          EnumMap that stores the device information
     */
    public Device(DeviceType deviceType, CommunicationType connectionType,
                  String name, String identifier, EnumMap deviceInfo)
    {
        this(deviceType, connectionType, name, identifier);
        // The given map replaces the empty one as-is; passing null leaves deviceInfo null and
        // toString then throws for Bluetooth devices.
        this.deviceInfo = deviceInfo;
    }

    /**
     * Creates a new USB device instance with all the necessary information to properly store the
     * device information.
     *
     * @param deviceType
     *          The device type.
     * @param usbDevice
     *          The USB device instance that stores the device information.
     * @return A newly created instance of the Device class which represents a single device. Said
     * device contains all the necessary information to later be able to connect the device.
     */
    public static Device newUsbDeviceInstance(DeviceType deviceType, UsbDevice usbDevice)
    {
        EnumMap<Parameter, Object> deviceInfo = new EnumMap<Parameter, Object>(Parameter.class);
        deviceInfo.put(Parameter.UsbDeviceInfo, usbDevice);
        // The identifier is the numeric USB device id as a string, for example id 1003 becomes
        // "1003".
        return new Device(deviceType, CommunicationType.Usb, usbDevice.getDeviceName(),
                Integer.toString(usbDevice.getDeviceId()), deviceInfo);
    }

    /**
     * Creates a new Bluetooth device instance with all the necessary information to properly store
     * the device information.
     *
     * @param deviceType
     *          The device type.
     * @param rssi
     *          The RSSI of the Bluetooth device.
     * @param bluetoothDevice
     *          The Bluetooth device instance that stores the device information.
     * @return A newly created instance of the Device class which represents a single device. Said
     * device contains all the necessary information to later be able to connect the device.
     */
    public static Device newBluetoothDeviceInstance(DeviceType deviceType, int rssi,
                                                    BluetoothDevice bluetoothDevice)
    {
        EnumMap<Parameter, Object> deviceInfo = new EnumMap<Parameter, Object>(Parameter.class);
        // The RSSI is boxed and kept only in deviceInfo; it is not part of equals or hashCode.
        deviceInfo.put(Parameter.BluetoothDeviceRssi, Integer.valueOf(rssi));
        // getName may be null for a Bluetooth device; equals and hashCode accept a null name.
        return new Device(deviceType, CommunicationType.Bluetooth, bluetoothDevice.getName(),
                bluetoothDevice.getAddress(), deviceInfo);
    }

    /**
     * Creates a new Audio Jack device instance.
     *
     * @param deviceType
     *          The device type.
     * @return A newly created instance of the Device class which represents a single device. Said
     * device contains all the necessary information to later be able to connect the device.
     */
    public static Device newAudioJackDeviceInstance(DeviceType deviceType)
    {
        // Audio Jack devices have a fixed name and identifier, so any two with the same device
        // type are equal.
        return new Device(deviceType, CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
    }

    /**
     * @return Gets the device type.
     *
     * @see DeviceType
     */
    public DeviceType getDeviceType()
    {
        return deviceType;
    }

    /**
     * @return Gets the communication type to be used to communicate the library with the device.
     *
     * @see CommunicationType
     */
    public CommunicationType getConnectionType()
    {
        return connectionType;
    }

    /**
     * @return Gets the device name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return Gets the device identifier.
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * Returns the map with all the acquired device information.
     *
     * @return An EnumMap with {@link Parameter} keys and Object values.
     */
    public EnumMap getDeviceInfo()
    {
        // Returns the internal map itself; changes made by callers affect this device.
        return deviceInfo;
    }

    /**
     * Sets the device name parameter.
     *
     * @deprecated Internal functions must not be used by external developers.
     *
     * @param name
     *            The name that will be assigned.
     */
    @Deprecated
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Sets the device identifier parameter.
     *
     * @deprecated Internal method that shouldn't be used by external developers.
     *
     * @param identifier
     *            The identifier to be assigned.
     */
    @Deprecated
    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    /**
     * Sets the device type parameter.
     *
     * @deprecated Internal method that shouldn't be used by external developers.
     *
     * @param mDeviceType
     *            The device type to be assigned.
     */
    @Deprecated
    public void setDeviceType(DeviceType mDeviceType)
    {
        this.deviceType = mDeviceType;
    }

    @Override
    public String toString()
    {
        // The RSSI part is added only for Bluetooth connections, since only the Bluetooth factory
        // stores that key.
        String description = getDeviceType() + ": " + getName() + "\n(" + getIdentifier() + ") "
                + getConnectionType()
                + (getConnectionType() == CommunicationType.Bluetooth ? " - RSSI("
                + this.getDeviceInfo().get(Parameter.BluetoothDeviceRssi) + ")" + "\n" : "\n");
        return description;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // deviceInfo is left out on purpose so equality depends only on type, connection,
        // identifier and name; the setters change these, so a device must not be mutated while it
        // is a key in a hash collection.
        result = prime * result + ((connectionType == null) ? 0 : connectionType.hashCode());
        result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
        result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Device other = (Device) obj;
        // Enum constants are singletons, so reference comparison is enough here.
        if (connectionType != other.connectionType)
            return false;
        if (deviceType != other.deviceType)
            return false;
        if (identifier == null)
        {
            if (other.identifier != null)
                return false;
        }
        else if (!identifier.equals(other.identifier))
            return false;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        return true;
    }
}
