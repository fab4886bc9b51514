/*
 * Stand-in (test only): the phone's Bluetooth stack pairing with a reader, as a Robolectric shadow
 * of BluetoothDevice (list it in @Config(shadows)). createBond starts a numeric-comparison
 * pairing as the stack does: the bond goes to BONDING and ACTION_PAIRING_REQUEST is broadcast
 * with the passkey given to setPasskey. endPairing finishes it, bonded or refused, with
 * ACTION_BOND_STATE_CHANGED.
 */
package com.valnetia.stubs.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowPairingBluetoothDevice extends ShadowBluetoothDevice {
    private static volatile int passkey;

    @RealObject
    private BluetoothDevice device;

    /** The passkey the stack shows for the next pairing. */
    public static void setPasskey(int key) {
        passkey = key;
    }

    @Override
    @Implementation
    protected boolean createBond() {
        setBondState(BluetoothDevice.BOND_BONDING);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, passkey));
        return true;
    }

    /** Ends the pairing with the device at mac: bonded, or refused by either side. */
    public static void endPairing(String mac, boolean bonded) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        int state = bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }
}
