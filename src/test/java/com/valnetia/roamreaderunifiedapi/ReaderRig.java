package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.UsbManager_HID;
import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.stubs.audio.AudioReaderLink;
import com.valnetia.stubs.bluetooth.BluetoothReaderLink;
import com.valnetia.stubs.reader.FirmwareReceiver;
import com.valnetia.stubs.reader.StandInReader;
import com.valnetia.stubs.usb.UsbReaderLink;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test set-up: brings a manager up on a channel against a StandInReader behind the link stand-in,
 * calls jobs and waits for their answers (idling the main looper), and releases the manager and
 * the singletons at the end (close()).
 */
public final class ReaderRig implements DeviceStatusHandler, AutoCloseable {
    /**
     * The one address every Bluetooth link and Device in these tests uses.
     */
    public static final String MAC = "00:11:22:33:44:55";
    /**
     * Upper bound for await(): a job that never answers fails the test instead of hanging it.
     */
    public static final long WAIT_MILLIS = 5000;

    public final DeviceManager manager;
    public final StandInReader reader;
    /** What the status handler got, in order: "connected", "disconnected", "error <message>". */
    public final List<String> status = Collections.synchronizedList(new ArrayList<>());
    /**
     * Closed in close() in the order they were attached. The audio link is kept as its detach
     * call; the USB link is not kept here.
     */
    private final List<AutoCloseable> links = new ArrayList<>();
    /** The firmware-download side of the link last attached. */
    public FirmwareReceiver firmware;

    public ReaderRig(DeviceManager manager) {
        this.manager = manager;
        this.reader = new StandInReader(manager.getType());
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A manager brought up over Bluetooth: activated, initialized (no connect delay), connected. */
    public static ReaderRig bluetooth(DeviceManager manager) {
        ReaderRig rig = new ReaderRig(manager);
        manager.getConfigurationManager().activateDevice(rig.attachBluetooth());
        rig.connect(() -> manager.initialize(context(), true, rig));
        return rig;
    }

    /**
     * Puts the stand-in behind the Bluetooth link at MAC, on a new socket (a closed one cannot be
     * opened again); returns the Device of that reader. The next close skips the wait for the
     * system's disconnect broadcast.
     */
    public Device attachBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothManager.setCloseNoWaitAclDisconnectBroadcast(true);
        // Clears shadow device state an earlier test may have left on the adapter.
        ShadowBluetoothDevice.reset();
        BluetoothReaderLink link = BluetoothReaderLink.attach(MAC, reader);
        links.add(link);
        // Replaced on every attach, so it always follows the latest link.
        firmware = link.firmware();
        return new Device(manager.getType(), CommunicationType.Bluetooth, "stand-in", MAC);
    }

    /** A manager brought up over USB: activated, initialized, connected. */
    public static ReaderRig usb(DeviceManager manager) {
        ReaderRig rig = new ReaderRig(manager);
        manager.getConfigurationManager().activateDevice(rig.attachUsb());
        rig.connect(() -> manager.initialize(context(), rig));
        return rig;
    }

    /** Plugs the stand-in in on USB; returns the Device of that reader. */
    public Device attachUsb() {
        String name = UsbReaderLink.attach(reader).getDeviceName();
        // For USB the firmware side comes from the link class, not from the attached instance. The
        // device name serves as both name and identifier.
        firmware = UsbReaderLink.firmware();
        return new Device(manager.getType(), CommunicationType.Usb, name, name);
    }

    /**
     * A manager brought up over the audio jack: activated with device, initialized, then the
     * stand-in plugged in, whose ACTION_HEADSET_PLUG opens it. The test lists
     * ShadowCapturingAudioTrack in @Config(shadows).
     */
    public static ReaderRig audioJack(DeviceManager manager, Device device) {
        ReaderRig rig = new ReaderRig(manager);
        manager.getConfigurationManager().activateDevice(device);
        rig.connect(() -> {
            manager.initialize(context(), rig);
            rig.attachAudioJack();
        });
        return rig;
    }

    /** Plugs the stand-in into the audio jack (the F2F modem). */
    public AudioReaderLink attachAudioJack() {
        AudioReaderLink link = AudioReaderLink.attach(reader, AudioReaderLink.F2F_BAUD);
        links.add(link::detach);
        return link;
    }

    /** Runs an initialize form and waits for onConnected. */
    public void connect(Runnable initialize) {
        initialize.run();
        // Any other first status, such as "error ...", fails here.
        assertEquals("connected", awaitStatus());
    }

    /** The next status the handler got. */
    public String awaitStatus() {
        await(() -> !status.isEmpty());
        // Statuses are taken off in order, so each caller sees the next one exactly once.
        return status.remove(0);
    }

    /** Calls a job with a handler and returns the map its onResponse got. */
    public Map<Parameter, Object> call(Consumer<DeviceResponseHandler> job) {
        Answer answer = new Answer();
        job.accept(answer);
        // The map is polled here while onResponse may be called on another thread, which is why
        // Answer.response is volatile.
        await(() -> answer.response != null);
        return answer.response;
    }

    /** Idles the main looper until the condition holds; fails after WAIT_MILLIS. */
    public static void await(BooleanSupplier condition) {
        await(condition, WAIT_MILLIS);
    }

    /** Idles the main looper, its clock going on with the wall clock, until the condition holds. */
    public static void await(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // Each 2 ms slice delivers whatever has been posted to the main looper, including
            // broadcasts, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is always checked at least once after idling, even when the deadline
            // has already passed.
            if (System.currentTimeMillis() > deadline) {
                fail("no answer in " + millis + " ms");
            }
            try {
                // The real sleep lets background threads run, and it keeps the looper clock from
                // running ahead of the wall clock.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Releases the manager, waits for its disconnect, closes the links and drops the manager. */
    @Override
    public void close() throws Exception {
        // A rig that never connected skips both release and the wait for "disconnected".
        if (manager.isReady()) {
            manager.release();
            // This uses contains() and not awaitStatus(), because unread statuses may still sit
            // ahead of it in the list.
            await(() -> status.contains("disconnected"));
        }
        for (AutoCloseable link : links) {
            link.close();
        }
        // the other comm managers stay: their getInstance(context) takes the next test's context;
        // the USB ones keep the context they were made with; the audio jack's keeps its first
        // context too, so it is closed and dropped
        if (AudioJackManager.getInstance() != null) {
            AudioJackManager.getInstance().closeResource();
            ReflectionHelpers.setStaticField(AudioJackManager.class, "sInstance", null);
        }
        // Dropping the singletons makes the next test's getInstance() build fresh ones.
        dropInstance(manager.getClass());
        dropInstance(UsbManager_HID.class);
        dropInstance(UsbManager_TLV.class);
    }

    /**
     * Each of these singletons keeps itself in a static field named "instance". A class without
     * that field makes close() throw.
     */
    private static void dropInstance(Class<?> singleton) throws ReflectiveOperationException {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Override
    public void onConnected() {
        status.add("connected");
    }

    @Override
    public void onDisconnected() {
        status.add("disconnected");
    }

    @Override
    public void onError(String errorMessage) {
        status.add("error " + errorMessage);
    }

    /** A handler that keeps the response and the progress messages. */
    public static class Answer implements DeviceResponseHandler {
        public volatile Map<Parameter, Object> response;
        public final List<ProgressMessage> progress = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onResponse(Map<Parameter, Object> data) {
            response = data;
        }

        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
            progress.add(message);
        }
    }

    /** An EMVStartTransaction command with its mandatory parameters. */
    public static Map<Parameter, Object> startTransaction() {
        // An EnumMap keyed by Parameter, so callers can add optional parameters. The date is
        // YYMMDD, and the amount is the 12-digit numeric form: 000000001000 is 1000 in minor
        // units.
        Map<Parameter, Object> start = new EnumMap<>(Parameter.class);
        start.put(Parameter.Command, Command.EMVStartTransaction);
        start.put(Parameter.TransactionCurrencyCode, "0840");
        start.put(Parameter.TransactionType, "00");
        start.put(Parameter.TransactionDate, "250101");
        start.put(Parameter.AmountAuthorizedNumeric, "000000001000");
        return start;
    }
}
