/*
 * Walks the app-side sequence for one version read. It configures the rig's reader, attaches it
 * over Bluetooth, activates that device, and initializes with the rig as status handler. It then
 * waits for "connected", reads the version and releases. readVersion is sent only after
 * awaitStatus has returned "connected". The fields are printed as well as asserted, so a run shows
 * what an app would receive.
 */
package com.valnetia.roamreaderunifiedapi.example;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.ReaderRig;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: what an app calls to read a reader's version over Bluetooth, run under
 * Robolectric against the stand-in reader (stubs/) behind the Bluetooth link stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadVersionExampleTest {

    @Test
    public void readVersionOverBluetooth() throws Exception {
        DeviceManager manager = RP45BTDeviceManager.getInstance();
        // the stand-in reader in range over Bluetooth; rig is also the app's DeviceStatusHandler
        try (ReaderRig rig = new ReaderRig(manager)) {
            // The setters return the reader, so one chain sets the serial number and the three
            // kernel version strings that the reply reports.
            rig.reader.setSerialNumber("45BT00001234").setKernelVersions("EMV 4.3", "K000000003", "PED 5.0");
            Device device = rig.attachBluetooth(); // as searchDevices would report it

            ConfigurationManager configuration = manager.getConfigurationManager();
            // The device is activated before initialize, so the manager connects to the device
            // that was just attached.
            configuration.activateDevice(device);
            manager.initialize(ReaderRig.context(), rig);
            assertEquals("connected", rig.awaitStatus());

            Map<Parameter, Object> answer = rig.call(configuration::readVersion);
            ReaderVersionInfo version = (ReaderVersionInfo) answer.get(Parameter.ReaderVersionInfo);
            System.out.println("readVersion: " + answer.get(Parameter.ResponseCode)
                    + "\n  hardware type: " + version.getHardwareType()
                    + "\n  serial number: " + version.getProductSerialNumber()
                    + "\n  EMV kernel:    " + version.getEmvKernelVersion().trim()
                    + "\n  key version:   " + version.getKeyVersion()
                    + "\n  PED version:   " + version.getPedVersion().trim());
            assertEquals(ResponseCode.Success, answer.get(Parameter.ResponseCode));

            AtomicBoolean released = new AtomicBoolean();
            // Release takes a callback, and the test waits for it before reading the status, so
            // the printed status is the one reported after release.
            manager.release(() -> released.set(true));
            ReaderRig.await(released::get);
            System.out.println("released: " + rig.awaitStatus());
        }
    }
}
