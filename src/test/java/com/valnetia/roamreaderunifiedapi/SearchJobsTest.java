/*
 * Exercises Bluetooth reader search on the MOBY3000 manager by faking the stack's broadcasts.
 * stack() builds each intent and sends it on the application context, and Found records every
 * report as one string, so a whole search can be compared at once. The one test runs three
 * searches in turn on the same manager: an unfiltered one that also reports bonded readers, a
 * filtered one that cancelSearch stops, and a timed one whose end is measured on the main looper's
 * clock. The rig is made without a link, so its close skips release and only drops the singletons.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY3000DeviceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private static final String BONDED = "00:11:22:33:44:01", NEAR = "00:11:22:33:44:02", FAR = "00:11:22:33:44:03";

    /** Keeps what a search reports. */
    private static class Found implements SearchListener {
        /**
         * Each entry is "identifier name type connection rssi", or "complete" when discovery ends;
         * the list is synchronized because reports can come from a background task.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Stays 0 until onDiscoveryComplete runs, which the timed search below uses as its "done"
         * signal.
         */
        long completedAt;

        @Override
        public void onDeviceDiscovered(Device device) {
            events.add(device.getIdentifier() + " " + device.getName() + " " + device.getDeviceType()
                    + " " + device.getConnectionType() + " " + device.getDeviceInfo().get(Parameter.BluetoothDeviceRssi));
        }

        @Override
        public void onDiscoveryComplete() {
            events.add("complete");
            completedAt = SystemClock.uptimeMillis();
        }
    }

    /** What the Bluetooth stack broadcasts while it discovers. */
    private static void stack(String action, String mac, String name, short rssi) {
        Intent intent = new Intent(action);
        // DISCOVERY_STARTED and DISCOVERY_FINISHED are sent with a null mac, so they carry no
        // device or RSSI extras.
        if (mac != null) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            shadowOf(device).setName(name);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
        }
        ReaderRig.context().sendBroadcast(intent);
    }

    @Test
    public void searchesReportBondedAndDiscoveredReaders() throws Exception {
        DeviceManager manager = MOBY3000DeviceManager.getInstance();
        try (ReaderRig rig = new ReaderRig(manager)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice bonded = adapter.getRemoteDevice(BONDED);
            shadowOf(bonded).setName("bonded reader");
            shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
            // With only the adapter set up, getAvailableDevices turns the one bonded device into a
            // Device of the manager's type, Bluetooth, its name and its MAC.
            assertEquals(Collections.singletonList(new Device(DeviceType.MOBY3000, CommunicationType.Bluetooth,
                    "bonded reader", BONDED)), manager.getConfigurationManager().getAvailableDevices());

            // Found is registered before the broadcasts are sent, so the search's receiver sees
            // each of them.
            Found found = new Found();
            manager.searchDevices(ReaderRig.context(), found);
            stack(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, null, (short) 0);
            stack(BluetoothDevice.ACTION_FOUND, NEAR, "near reader", (short) -40);
            stack(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null, (short) 0);
            ReaderRig.await(() -> found.events.size() == 3); // the bonded list comes from a background task
            // The entries are compared as a set because the bonded report and the broadcasts can
            // arrive in either order. The bonded reader has no RSSI extra, so it shows "null".
            assertEquals(Set.of(NEAR + " near reader MOBY3000 Bluetooth -40", "complete",
                    BONDED + " bonded reader MOBY3000 Bluetooth null"), new HashSet<>(found.events));

            // not paired, signal between -60 and -30: the bonded reader and the far one are left out
            Found inRange = new Found();
            manager.searchDevices(ReaderRig.context(), false, 5000L, (short) -60, (short) -30, inRange);
            stack(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, null, (short) 0);
            // At -90 this reader falls below the -60 floor and is dropped, so only NEAR at -40
            // comes through.
            stack(BluetoothDevice.ACTION_FOUND, FAR, "far reader", (short) -90);
            stack(BluetoothDevice.ACTION_FOUND, NEAR, "near reader", (short) -40);
            ReaderRig.await(() -> inRange.events.size() == 1);
            // After the cancel, the later FOUND for BONDED and the FINISHED broadcast must reach
            // inRange neither as a device nor as "complete".
            manager.cancelSearch();
            stack(BluetoothDevice.ACTION_FOUND, BONDED, "bonded reader", (short) -40);
            stack(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null, (short) 0);
            // A condition that is already true still idles the main looper once, so any delivery
            // still queued happens before the asserts.
            ReaderRig.await(() -> true);
            assertEquals(List.of(NEAR + " near reader MOBY3000 Bluetooth -40"), inRange.events);
            assertFalse(adapter.isDiscovering());

            // the four-argument form: the search ends after the duration it is given, on the main looper's clock
            Found timed = new Found();
            long started = SystemClock.uptimeMillis(), wallStarted = System.currentTimeMillis();
            // The four-argument form uses a 2500 ms duration; the assert below requires the search
            // to complete in less than the default duration from its start.
            manager.searchDevices(ReaderRig.context(), false, 2500L, timed);
            stack(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, null, (short) 0);
            ReaderRig.await(() -> { // the main looper's clock keeps pace with the wall clock, as the search's timer does
                // Wall-clock time since start minus looper time since start. For example, 300 ms
                // of wall time against 250 ms on the looper idles it for another 50 ms, so the
                // search's timer sees time pass at the real rate.
                long behind = System.currentTimeMillis() - wallStarted - (SystemClock.uptimeMillis() - started);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
                return timed.completedAt != 0;
            }, 2 * DeviceManager.DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS);
            assertTrue(timed.completedAt - started < DeviceManager.DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS);
        }
    }
}
