/*
 * Runs DeviceManager jobs over the audio jack against a StandInReader through ReaderRig, with
 * ShadowCapturingAudioTrack capturing what is played. Every listener and callback appends to the
 * one synchronized events list; tests compare it whole or poll it with awaitEvent and
 * ReaderRig.await, because answers arrive on other threads. Each test turns real-time audio off
 * first, then holds its rig in try-with-resources so it is closed even when an assertion fails.
 * Tests cover search and connection, unsupported jobs, the command timeout, contact application
 * selection, a swipe, battery, calibration, turn-on and pairing started over the jack.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;
import com.valnetia.stubs.audio.AudioJack;
import com.valnetia.stubs.audio.ShadowCapturingAudioTrack;
import com.valnetia.stubs.bluetooth.ShadowPairingBluetoothDevice;
import com.valnetia.stubs.reader.Card;
import com.valnetia.stubs.reader.StandInReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCapturingAudioTrack.class)
public class AudioJackJobsTest {
    /**
     * Both AIDs are submitted in the selection test; a card offering KNOWN_AID among others is
     * expected to have it selected by the library, while OTHER_AID alone is handed back for
     * confirmation.
     */
    private static final String KNOWN_AID = "A0000000042203";
    private static final String OTHER_AID = "A0000000041010";

    /** What the callbacks got, in order. */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Records each found Device and then the string "complete", so a whole search can be checked
     * with one list comparison.
     */
    private final SearchListener search = new SearchListener() {
        public void onDeviceDiscovered(Device device) {
            events.add(device);
        }

        public void onDiscoveryComplete() {
            events.add("complete");
        }
    };

    /**
     * The index counts every event in the list, not only those of the current call, so callers
     * pass the running position, as turnOnViaAudioJack does with 0, 1 and 2.
     */
    private Object awaitEvent(int index, long millis) {
        ReaderRig.await(() -> events.size() > index, millis);
        return events.get(index);
    }

    /** The fixed audio-jack reader of the search. */
    private Device searchRp350x(DeviceManager manager) {
        // No wait follows, so the test expects this search to report its fixed device and
        // completion before searchDevices returns; events must still be empty when it is called.
        manager.searchDevices(ReaderRig.context(), search);
        assertEquals(Arrays.asList(new Device(DeviceType.RP350x, CommunicationType.AudioJack, "RP350x", "Audio Jack"), "complete"), events);
        return (Device) events.get(0);
    }

    @Test
    public void rp350xConnectsOnHeadsetPlugReadsVersionAndReleases() throws Exception {
        // A static setting on the shadow, so each test sets it before anything is played.
        ShadowCapturingAudioTrack.setRealTime(false);
        DeviceManager manager = RP350XDeviceManager.getInstance();
        try (ReaderRig rig = ReaderRig.audioJack(manager, searchRp350x(manager))) {
            assertEquals(CommunicationType.AudioJack, manager.getActiveCommunicationType());
            // rig.call passes a handler to the job and returns the response map it receives.
            Map<Parameter, Object> r = rig.call(manager.getConfigurationManager()::readVersion);
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            assertEquals("RP350x", ((ReaderVersionInfo) r.get(Parameter.ReaderVersionInfo)).getHardwareType());

            for (Map<Parameter, Object> notSupported : Arrays.asList(
                    rig.call(h -> manager.updateFirmware("/none", h)),
                    rig.call(manager::enableFirmwareUpdateMode),
                    rig.call(manager::getDeviceStatistics))) {
                assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, notSupported.get(Parameter.ErrorCode));
            }

            // the command timeout bounds the wait for a swipe that never comes
            manager.getConfigurationManager().setCommandTimeout(1);
            // Timed around the whole call: a ReaderTimeout within 5 s shows the timeout of 1 ended
            // the wait.
            long started = System.currentTimeMillis();
            Map<Parameter, Object> swipe = rig.call(manager.getTransactionManager()::waitForMagneticCardSwipe);
            assertEquals(ErrorCode.ReaderTimeout, swipe.get(Parameter.ErrorCode));
            assertTrue(System.currentTimeMillis() - started < 5000);

            // A one-element array, because a lambda may only capture effectively final locals.
            boolean[] done = new boolean[1];
            manager.release(() -> done[0] = true);
            // Waits for both the release callback and the rig's status to record the disconnect
            // before checking isReady.
            ReaderRig.await(() -> done[0] && rig.status.contains("disconnected"));
            assertFalse(manager.isReady());
        }
    }

    @Test
    public void rp350xContactTransactionSelectsKnownAidItselfAndHoldsBackOneToConfirm() throws Exception {
        ShadowCapturingAudioTrack.setRealTime(false);
        DeviceManager manager = RP350XDeviceManager.getInstance();
        try (ReaderRig rig = ReaderRig.audioJack(manager, searchRp350x(manager))) {
            ConfigurationManager config = manager.getConfigurationManager();
            TransactionManager transaction = manager.getTransactionManager();
            // A HashSet gives no order, so only the count of stored AIDs is checked.
            Map<Parameter, Object> r = rig.call(h -> config.submitAIDList(new HashSet<>(Arrays.asList(
                    new ApplicationIdentifier(KNOWN_AID, "01", "US MAESTRO"), new ApplicationIdentifier(OTHER_AID, "01", "MASTERCARD"))), h));
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            assertEquals(2, rig.reader.getAids(StandInReader.CONTACT_AIDS).size());
            // A mutable ArrayList, because the library removes entries it never sends from the
            // caller's list, as the dols test in ConfigurationJobsTest shows.
            r = rig.call(h -> config.setAmountDOL(new ArrayList<>(Arrays.asList(Parameter.ApplicationIdentifier,
                    Parameter.ApplicationLabel, Parameter.ApplicationPriorityIndicator)), h));
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            // on this reader the KSN and the encrypted track close the online DOL
            r = rig.call(h -> config.setOnlineDOL(new ArrayList<>(Arrays.asList(Parameter.ApplicationCryptogram)), h));
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            assertEquals("[9F26:8, DF8225:20, DF8223:255]", rig.reader.getDol(StandInReader.ONLINE_DOL).toString());

            // a card with a known AID among others: the library selects it itself
            rig.reader.presentCard(Card.contact().application(OTHER_AID, "MASTERCARD", 1).application(KNOWN_AID, "US MAESTRO", 2));
            // The response already names the chosen AID, with CONTACT_AMOUNT_DOL as its type.
            r = rig.call(h -> transaction.sendCommand(ReaderRig.startTransaction(), h));
            assertEquals(Command.EMVStartTransaction, r.get(Parameter.Command));
            assertEquals(ResponseType.CONTACT_AMOUNT_DOL, r.get(Parameter.ResponseType));
            assertEquals(KNOWN_AID, r.get(Parameter.ApplicationIdentifier));
            // The reader must have received a command carrying KNOWN_AID, showing the library made
            // the selection rather than returning a list.
            assertTrue(rig.reader.getReceivedCommands().contains("FF8112000007" + KNOWN_AID + "00"));

            // one application that asks the cardholder to confirm: held back, then given on selection
            rig.reader.presentCard(Card.contact().application(OTHER_AID, "MASTERCARD", 0x81));
            r = rig.call(h -> transaction.sendCommand(ReaderRig.startTransaction(), h));
            assertEquals(ResponseType.LIST_OF_AIDS, r.get(Parameter.ResponseType));
            assertEquals(OTHER_AID, ((List<ApplicationIdentifier>) r.get(Parameter.ListOfApplicationIdentifiers)).get(0).getAID());
            // Counted before the final selection, so the later check proves it was answered from
            // the held-back data without any new reader command.
            int sent = rig.reader.getReceivedCommands().size();
            // The final selection names the AID taken from the list returned above.
            Map<Parameter, Object> select = new EnumMap<>(Parameter.class);
            select.put(Parameter.Command, Command.EMVFinalApplicationSelection);
            select.put(Parameter.ApplicationIdentifier, OTHER_AID);
            r = rig.call(h -> transaction.sendCommand(select, h));
            assertEquals(Command.EMVFinalApplicationSelection, r.get(Parameter.Command));
            assertEquals(ResponseType.CONTACT_AMOUNT_DOL, r.get(Parameter.ResponseType));
            assertEquals("MASTERCARD", r.get(Parameter.ApplicationLabel));
            assertEquals(sent, rig.reader.getReceivedCommands().size());
        }
    }

    @Test
    public void rp350xMagneticSwipe() throws Exception {
        ShadowCapturingAudioTrack.setRealTime(false);
        DeviceManager manager = RP350XDeviceManager.getInstance();
        try (ReaderRig rig = ReaderRig.audioJack(manager, searchRp350x(manager))) {
            rig.reader.presentCard(Card.magnetic()
                    .tracks("%B4761739001010010^CARDHOLDER/VISA^2512101000000000000?", ";4761739001010010=25121010000000000000?", null)
                    .encryptedData("0123456789ABCDEF0123456789ABCDEF"));
            Map<Parameter, Object> r = rig.call(manager.getTransactionManager()::waitForMagneticCardSwipe);
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            // The swipe response carries the reader's KSN unchanged.
            assertEquals(rig.reader.getKsn(), r.get(Parameter.KSN));
        }
    }

    @Test
    public void rp750xFoundOnTheAudioJackByItsHeadsetAndConnected() throws Exception {
        ShadowCapturingAudioTrack.setRealTime(false);
        DeviceManager manager = RP750XDeviceManager.getInstance();
        // The adapter is enabled and the jack plugged before the search, so both halves of the
        // search have something to act on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AudioJack.plug();
        manager.searchDevices(ReaderRig.context(), false, search);
        manager.cancelSearch(); // the Bluetooth half of the search finds nothing here
        Device jack = new Device(DeviceType.RP750x, CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
        // Only the jack device is expected; unlike the RP350x search, no "complete" entry is
        // recorded here.
        assertEquals(Arrays.asList(jack), events);
        try (ReaderRig rig = ReaderRig.audioJack(manager, jack)) {
            // Not charging, so the level comes back as set; BatteryJobsTest shows a charging
            // reader reports -1 instead.
            rig.reader.setBattery(60, false);
            Map<Parameter, Object> r = rig.call(manager::getBatteryLevelWithChargingStatus);
            assertEquals(60, r.get(Parameter.BatteryLevel));
        }
    }

    /** A calibration listener that records "progress", "information" and the result. */
    private CalibrationListener calibration(CalibrationParameters[] found) {
        // found is a one-element array so the anonymous listener can hand the parameters back to
        // the test.
        return new CalibrationListener() {
            public void onComplete(CalibrationResult result, CalibrationParameters params) {
                found[0] = params;
                events.add(result);
            }

            public void onInformation(String info) {
                events.add("information");
            }

            public void onProgress(double progress) {
                events.add("progress");
            }
        };
    }

    @Test
    public void calibrationFindsParametersThatOpenTheReader() throws Exception {
        // only the exchanges count here, not the time the phone takes to play them
        ShadowCapturingAudioTrack.setRealTime(false);
        DeviceManager manager = RP350XDeviceManager.getInstance();
        // The search gives the device to activate later; clearing events afterwards makes
        // calibration start from an empty list.
        Device jack = searchRp350x(manager);
        events.clear();
        // The rig is not connected here; attachAudioJack gives calibration a reader to talk to.
        try (ReaderRig rig = new ReaderRig(manager)) {
            rig.attachAudioJack();
            CalibrationParameters[] found = new CalibrationParameters[1];
            manager.startCalibration(ReaderRig.context(), calibration(found));
            // Stops as soon as the first progress arrives, while calibration is still running.
            ReaderRig.await(() -> events.contains("progress"));
            manager.stopCalibration(ReaderRig.context());
            int heard = events.size();
            // Runs the main looper in 5 ms steps for about 500 ms, so callbacks already posted to
            // it are delivered before the count is compared with the one taken at the stop.
            for (long until = System.currentTimeMillis() + 500; System.currentTimeMillis() < until; Thread.sleep(5)) {
                ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS); // what was on its way still comes
            }
            assertEquals("nothing after the stop", heard, events.size());

            events.clear();
            manager.startCalibration(ReaderRig.context(), calibration(found));
            // A second run, this time left to finish, may take up to 30 s.
            ReaderRig.await(() -> events.contains(CalibrationResult.Succeeded), 30000);
            // Both progress and information must have been reported on the way to success.
            assertTrue(events.containsAll(Arrays.asList("progress", "information")));
            assertNotNull(found[0].getParams().getAudioCommParam());

            manager.getConfigurationManager().activateDevice(jack);
            // initialize gets the calibrated parameters, and the jack is plugged only after it, so
            // the connection has to come from the plug event.
            rig.connect(() -> {
                manager.initialize(ReaderRig.context(), rig, found[0]);
                AudioJack.plug();
            });
        }
    }

    private final TurnOnDeviceCallback turnOn = new TurnOnDeviceCallback() {
        public void success() {
            events.add("success");
        }

        public void failed(String message) {
            events.add("failed " + message);
        }

        public void notSupported() {
            events.add("not supported");
        }
    };

    @Test
    public void turnOnViaAudioJack() throws Exception {
        ShadowCapturingAudioTrack.setRealTime(false);
        try (ReaderRig rig = new ReaderRig(RP350XDeviceManager.getInstance())) {
            rig.manager.turnOnDeviceViaAudioJack(ReaderRig.context(), turnOn);
            // RP350XDeviceManager reports turn-on over the jack as not supported.
            assertEquals("not supported", awaitEvent(0, ReaderRig.WAIT_MILLIS));
        }
        try (ReaderRig rig = new ReaderRig(RP450cDeviceManager.getInstance())) {
            rig.manager.turnOnDeviceViaAudioJack(ReaderRig.context(), turnOn);
            // Indices keep counting across both rigs; without an attached jack RP450cDeviceManager
            // fails with a message, and it succeeds once attachAudioJack has run.
            assertEquals("failed No audiojack device detected", awaitEvent(1, ReaderRig.WAIT_MILLIS));
            rig.attachAudioJack();
            rig.manager.turnOnDeviceViaAudioJack(ReaderRig.context(), turnOn);
            assertEquals("success", awaitEvent(2, ReaderRig.WAIT_MILLIS));
        }
    }

    /**
     * Records each pairing outcome as a string; a confirmation shows both passkeys.
     */
    private final AudioJackPairingListener pairing = new AudioJackPairingListener() {
        public void onPairNotSupported() {
            events.add("not supported");
        }

        public void onPairSucceeded() {
            events.add("succeeded");
        }

        public void onPairFailed() {
            events.add("failed");
        }

        public void onPairConfirmation(String readerPasskey, String mobilePasskey) {
            events.add("confirm " + readerPasskey + " " + mobilePasskey);
        }
    };

    /**
     * Like pairing, but a success records the Device itself and a confirmation adds the device
     * name.
     */
    private final AudioJackPairingListenerWithDevice pairingWithDevice = new AudioJackPairingListenerWithDevice() {
        public void onPairNotSupported() {
            events.add("not supported");
        }

        public void onPairSucceeded(Device device) {
            events.add(device);
        }

        public void onPairFailed() {
            events.add("failed");
        }

        public void onPairConfirmation(String readerPasskey, String mobilePasskey, Device device) {
            events.add("confirm " + readerPasskey + " " + mobilePasskey + " " + device.getName());
        }
    };

    /** The library's settings for the next Bluetooth connection: pair first, no wait before connecting. */
    private static void pairBeforeConnecting() {
        BluetoothManager.setTestBluetoothParameter(true, (short) 13);
        BluetoothManager.setTestBluetoothParameter(true, (short) 4);
    }

    @Test
    @Config(shadows = {ShadowCapturingAudioTrack.class, ShadowPairingBluetoothDevice.class})
    public void pairingOverAudioJack() throws Exception {
        ShadowCapturingAudioTrack.setRealTime(false);
        try (ReaderRig rig = new ReaderRig(RP350XDeviceManager.getInstance())) {
            rig.manager.requestPairing(pairing);
            // RP350XDeviceManager refuses pairing at once.
            assertEquals("not supported", awaitEvent(0, ReaderRig.WAIT_MILLIS));
        }
        // The shadowed phone side offers passkey 4321; both passkeys in the confirmations appear
        // as "004321", zero-padded to six digits.
        ShadowPairingBluetoothDevice.setPasskey(4321);
        try (ReaderRig rig = ReaderRig.audioJack(RP450cDeviceManager.getInstance(),
                new Device(DeviceType.RP450c, CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK"))) {
            rig.reader.setBluetoothMacAddress(ReaderRig.MAC).setBluetoothPairing("RP450c-0001", "004321");
            // A Bluetooth side is attached so the reader can be reached over Bluetooth once the
            // bond exists.
            rig.attachBluetooth();

            // the passkeys match: the reader hears it and the bond is made
            pairBeforeConnecting();
            // The test Bluetooth setting is applied again just before each request.
            rig.manager.requestPairing(pairingWithDevice);
            assertEquals("confirm 004321 004321 RP450c-0001", awaitEvent(1, 15000));
            rig.manager.confirmPairing(true);
            // Waits until confirmPairing(true) has reached the reader as 233301 before the
            // phone-side pairing is ended.
            ReaderRig.await(() -> rig.reader.getReceivedCommands().contains("233301"));
            ShadowPairingBluetoothDevice.endPairing(ReaderRig.MAC, true);
            // A success reports the reader as a Bluetooth device with its pairing name and MAC
            // address.
            assertEquals(new Device(DeviceType.RP450c, CommunicationType.Bluetooth, "RP450c-0001", ReaderRig.MAC), awaitEvent(2, 15000));

            // unpaired again, then the passkeys do not match: both sides refuse
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ReaderRig.MAC)).setBondState(BluetoothDevice.BOND_NONE);
            pairBeforeConnecting();
            rig.manager.requestPairing(pairing);
            assertEquals("confirm 004321 004321", awaitEvent(3, 15000));
            rig.manager.confirmPairing(false);
            // confirmPairing(false) reaches the reader as 233300, and the phone-side pairing ends
            // unbonded.
            ShadowPairingBluetoothDevice.endPairing(ReaderRig.MAC, false);
            assertEquals("failed", awaitEvent(4, 15000));
            // Each request sends 2331 and 2332 before its answer; the answer ends in 01 after true
            // and 00 after false.
            assertEquals(Arrays.asList("2331", "2332", "233301", "2331", "2332", "233300"), rig.reader.getReceivedCommands());
        } finally {
            // Resets the test Bluetooth setting in any outcome so later tests start without it.
            BluetoothManager.setTestBluetoothParameter(false, (short) 0);
        }
    }
}
