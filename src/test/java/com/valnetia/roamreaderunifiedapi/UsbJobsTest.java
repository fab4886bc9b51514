/*
 * Runs device managers end to end over USB under Robolectric. The tests cover discovery, connect
 * and release, a version read, the RP450c start-up, a three-step contact EMV transaction and an
 * unplug. Each test holds a ReaderRig in try-with-resources, so the rig is closed even when an
 * assertion fails. The rig carries the manager, a scripted reader and helpers that return once an
 * asynchronous answer or status has arrived. Every manager call goes through rig.call, which
 * passes a response handler to the job and returns the response map, so the steps of a test run
 * one after another.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45USBDeviceManager;
import com.valnetia.stubs.reader.Card;
import com.valnetia.stubs.usb.ShadowUsbReaderConnection;
import com.valnetia.stubs.usb.UsbReaderLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The class-level shadow applies to every test here, so the managers open the rig's reader through
 * ShadowUsbReaderConnection instead of a platform USB connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbReaderConnection.class)
public class UsbJobsTest {

    @Test
    public void searchFindsTheUsbReaderThatThenConnectsAndReleases() throws Exception {
        // Unlike the other tests, this one builds the rig directly and attaches the reader itself,
        // so the search can see that reader appear.
        ReaderRig rig = new ReaderRig(RP45USBDeviceManager.getInstance());
        // This is the Java 9 form of try-with-resources on an existing effectively final variable,
        // and the rig is still closed on exit.
        try (rig) {
            String name = rig.attachUsb().getName();
            // Devices and the "complete" marker go into one list in callback order, so index 0 is
            // the first device reported, provided any device was reported.
            List<Object> found = new ArrayList<>();
            rig.manager.searchDevices(ReaderRig.context(), false, new SearchListener() {
                public void onDeviceDiscovered(Device device) {
                    found.add(device);
                }

                public void onDiscoveryComplete() {
                    found.add("complete");
                }
            });
            // The wait is for the end of discovery, not only for the first device, so the list is
            // complete before it is read.
            ReaderRig.await(() -> found.contains("complete"));
            // If nothing was discovered, index 0 holds the "complete" string and this cast throws
            // ClassCastException.
            Device device = (Device) found.get(0);
            assertEquals(name, device.getName());
            assertEquals(CommunicationType.Usb, device.getConnectionType());

            // The discovered device is activated before initialize, so the connection is made to
            // the reader that the search returned.
            rig.manager.getConfigurationManager().activateDevice(device);
            rig.connect(() -> rig.manager.initialize(ReaderRig.context(), rig));
            assertEquals(CommunicationType.Usb, rig.manager.getActiveCommunicationType());
            rig.manager.release();
            // After release, the rig's last reported status must become "disconnected".
            assertEquals("disconnected", rig.awaitStatus());
        }
    }

    @Test
    public void readVersionOfAnRp45btOnUsb() throws Exception {
        try (ReaderRig rig = ReaderRig.usb(RP45BTDeviceManager.getInstance())) {
            rig.reader.setSerialNumber("SN0002");
            // The method reference fits the Consumer<DeviceResponseHandler> that rig.call expects,
            // and the serial number set just above comes back in the ReaderVersionInfo.
            Map<Parameter, Object> r = rig.call(rig.manager.getConfigurationManager()::readVersion);
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            assertEquals("SN0002", ((ReaderVersionInfo) r.get(Parameter.ReaderVersionInfo)).getProductSerialNumber());
        }
    }

    @Test
    public void rp450cOpensInHidSendsItsBootCommandAndGoesOnInTlv() throws Exception {
        try (ReaderRig rig = ReaderRig.usb(RP450cDeviceManager.getInstance())) {
            // The command log must hold exactly this one command after start-up, so nothing else
            // may be sent while the device is opened.
            assertEquals(List.of("F6000A8044DD5AA500FF0000001903"), rig.reader.getReceivedCommands());
            assertEquals(CommunicationType.Usb, rig.manager.getActiveCommunicationType()); // the TLV manager
            Map<Parameter, Object> r = rig.call(rig.manager.getConfigurationManager()::readVersion);
            assertEquals("RP450c", ((ReaderVersionInfo) r.get(Parameter.ReaderVersionInfo)).getHardwareType());
        }
    }

    @Test
    public void contactEmvTransactionOverUsb() throws Exception {
        try (ReaderRig rig = ReaderRig.usb(RP45USBDeviceManager.getInstance())) {
            ConfigurationManager config = rig.manager.getConfigurationManager();
            // List.of is immutable, so each DOL list is copied into an ArrayList. The three DOLs
            // are set before the card is presented, and they decide which parameters the later
            // replies carry.
            rig.call(h -> config.setAmountDOL(new ArrayList<>(List.of(Parameter.AmountAuthorizedNumeric)), h));
            rig.call(h -> config.setOnlineDOL(new ArrayList<>(List.of(Parameter.ApplicationCryptogram)), h));
            rig.call(h -> config.setResponseDOL(new ArrayList<>(List.of(Parameter.AuthorizationResponseCode)), h));
            // The card has one application and two tags, and the 9F26 value is the one expected
            // back as ApplicationCryptogram after the transaction-data step.
            rig.reader.presentCard(Card.contact().application("A0000000031010", "VISA CREDIT", 1)
                    .tag("9F26", "1122334455667788").tag("8A", "3030"));

            Map<Parameter, Object> r = emv(rig, Command.EMVStartTransaction, Parameter.TransactionCurrencyCode, "0840",
                    Parameter.TransactionType, "00", Parameter.TransactionDate, "250101",
                    Parameter.AmountAuthorizedNumeric, "000000001000");
            // The start step answers with the amount DOL, which echoes the authorized amount sent
            // in.
            assertEquals(ResponseType.CONTACT_AMOUNT_DOL, r.get(Parameter.ResponseType));
            assertEquals("000000001000", r.get(Parameter.AmountAuthorizedNumeric));

            r = emv(rig, Command.EMVTransactionData, Parameter.TerminalFloorLimit, "00000000",
                    Parameter.ThresholdValue, "00000000", Parameter.TargetPercentage, "00",
                    Parameter.Maximumtargetpercentage, "00", Parameter.TerminalActionCodeDefault, "0000000000",
                    Parameter.TerminalActionCodeDenial, "0000000000", Parameter.TerminalActionCodeOnline, "0000000000");
            // The transaction-data step moves the flow to the online DOL.
            assertEquals(ResponseType.CONTACT_ONLINE_DOL, r.get(Parameter.ResponseType));
            assertEquals("1122334455667788", r.get(Parameter.ApplicationCryptogram));
            assertEquals(rig.reader.getKsn(), r.get(Parameter.KSN)); // from the automatic FF84 follow-up

            r = emv(rig, Command.EMVCompleteTransaction, Parameter.ResultofOnlineProcess, "01");
            assertEquals(ResponseType.CONTACT_RESPONSE_DOL, r.get(Parameter.ResponseType));
            assertEquals(ResponseCode.Success, emv(rig, Command.EMVTransactionStop).get(Parameter.ResponseCode));
            // The reader's log shows that the FF84 command was sent even though the test never
            // issued it.
            assertTrue(rig.reader.getReceivedCommands().contains("FF84000000"));
        }
    }

    @Test
    public void unpluggingTheReaderGivesOnDisconnected() throws Exception {
        try (ReaderRig rig = ReaderRig.usb(RP45USBDeviceManager.getInstance())) {
            // Detaching the link with no call from the app must still reach the status handler.
            UsbReaderLink.detach();
            assertEquals("disconnected", rig.awaitStatus());
        }
    }

    /** Sends one EMV command with the given parameter/value pairs; returns the response. */
    private static Map<Parameter, Object> emv(ReaderRig rig, Command command, Object... pairs) {
        // The map holds Command plus the given pairs. With no pairs, as for EMVTransactionStop,
        // only Command is sent.
        Map<Parameter, Object> input = new EnumMap<>(Parameter.class);
        input.put(Parameter.Command, command);
        // The pairs alternate parameter and value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last pair, and a non-Parameter key throws
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            input.put((Parameter) pairs[i], pairs[i + 1]);
        }
        Map<Parameter, Object> r = rig.call(h -> rig.manager.getTransactionManager().sendCommand(input, h));
        // The pairs are the assertion message, so a failure shows which step of the transaction
        // was rejected.
        assertEquals(Arrays.toString(pairs), ResponseCode.Success, r.get(Parameter.ResponseCode));
        return r;
    }
}
