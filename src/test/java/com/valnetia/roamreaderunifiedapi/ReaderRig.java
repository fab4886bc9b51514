package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.stubs.bluetooth.BluetoothReaderLink;
import com.valnetia.stubs.reader.StandInReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Test set-up: brings a manager up on a channel against a StandInReader behind the link stand-in,
 * calls jobs and waits for their answers (idling the main looper), and releases the manager and
 * the singletons at the end (close()).
 */
public final class ReaderRig implements DeviceStatusHandler, AutoCloseable {
    public static final String MAC = "00:11:22:33:44:55";
    public static final long WAIT_MILLIS = 5000;

    public final DeviceManager manager;
    public final StandInReader reader;
    /** What the status handler got, in order: "connected", "disconnected", "error <message>". */
    public final List<String> status = Collections.synchronizedList(new ArrayList<>());
    private final List<AutoCloseable> links = new ArrayList<>();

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
        ShadowBluetoothDevice.reset();
        links.add(BluetoothReaderLink.attach(MAC, reader));
        return new Device(manager.getType(), CommunicationType.Bluetooth, "stand-in", MAC);
    }

    /** Runs an initialize form and waits for onConnected. */
    public void connect(Runnable initialize) {
        initialize.run();
        assertEquals("connected", awaitStatus());
    }

    /** The next status the handler got. */
    public String awaitStatus() {
        await(() -> !status.isEmpty());
        return status.remove(0);
    }

    /** Calls a job with a handler and returns the map its onResponse got. */
    public Map<Parameter, Object> call(Consumer<DeviceResponseHandler> job) {
        Answer answer = new Answer();
        job.accept(answer);
        await(() -> answer.response != null);
        return answer.response;
    }

    /** Idles the main looper until the condition holds; fails after WAIT_MILLIS. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("no answer in " + WAIT_MILLIS + " ms");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Releases the manager, waits for its disconnect, closes the links and drops the manager. */
    @Override
    public void close() throws Exception {
        if (manager.isReady()) {
            manager.release();
            await(() -> status.contains("disconnected"));
        }
        for (AutoCloseable link : links) {
            link.close();
        }
        // the comm managers stay: their getInstance(context) takes the next test's context
        Field instance = manager.getClass().getDeclaredField("instance");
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
}
