/*
 * Ring stand-in (a device is not rebuilt): Android's bonding for the fake rings, as a Robolectric shadow of
 * BluetoothDevice. createBond() on a ring's device moves it to BONDING, then BONDED, each change broadcast as
 * ACTION_BOND_STATE_CHANGED as the phone's Bluetooth stack does; other devices keep Robolectric's behaviour.
 */
package standin.ring;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class RingBondShadow extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice device;

    @Override
    @Implementation
    protected boolean createBond() {
        if (FakeRing.at(device.getAddress()) == null) return super.createBond();
        setCreatedBond(true); // Robolectric's removeBond removes only a bond that was created
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> changeBond(BluetoothDevice.BOND_BONDING));
        main.postDelayed(() -> changeBond(BluetoothDevice.BOND_BONDED), 500);
        return true;
    }

    private void changeBond(int state) {
        int previous = getBondState();
        setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
