/*
 * Ring stand-in (a device is not rebuilt): a Robolectric shadow of Android's BluetoothGatt that offers the
 * ring's service and characteristics, posts every callback to the main looper as a phone does, and hands
 * every write to the FakeRing that owns the device's address.
 */
package standin.ring;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class RingGattShadow extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> discovered = new ArrayList<>();

    private FakeRing ring() {
        return FakeRing.at(gatt.getDevice().getAddress());
    }

    /** Runs a callback on the main looper, as the phone's Bluetooth stack does. */
    void post(Runnable r) {
        main.post(() -> {
            if (!isClosed() && getGattCallback() != null) r.run();
        });
    }

    BluetoothGattCallback callback() {
        return getGattCallback();
    }

    BluetoothGatt realGatt() {
        return gatt;
    }

    @Override
    @Implementation
    protected boolean connect() {
        FakeRing ring = ring();
        if (ring == null || !ring.getInRange()) return false;
        ring.attach(this);
        main.post(() -> notifyConnection(gatt.getDevice().getAddress()));
        return true;
    }

    @Override
    @Implementation
    protected boolean discoverServices() {
        FakeRing ring = ring();
        if (ring == null) return false;
        discovered.clear();
        discovered.add(ring.buildService());
        discovered.add(OtaFeature.service());
        post(() -> callback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(discovered);
    }

    @Override
    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : discovered) if (s.getUuid().equals(uuid)) return s;
        return null;
    }

    @Override
    @Implementation
    protected boolean requestMtu(int mtu) {
        int granted = Math.min(mtu, FakeRing.MAX_MTU);
        FakeRing ring = ring();
        if (ring != null) ring.setMtu(granted);
        post(() -> callback().onMtuChanged(gatt, granted, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        FakeRing ring = ring();
        if (ring != null) ring.setNotifying(ch.getUuid(), enable);
        return true;
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        post(() -> callback().onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected int writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
        d.setValue(value);
        return writeDescriptor(d) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        FakeRing ring = ring();
        byte[] value = ch.getValue();
        if (ring == null || value == null || !isConnected()) return false;
        byte[] copy = value.clone();
        post(() -> {
            callback().onCharacteristicWrite(gatt, ch, BluetoothGatt.GATT_SUCCESS);
            if (OtaFeature.RX.equals(ch.getUuid())) ring.receiveOta(this, copy); else ring.receive(ch.getUuid(), copy);
        });
        return true;
    }

    @Override
    @Implementation
    protected int writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value, int writeType) {
        ch.setValue(value);
        return writeCharacteristic(ch) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    @Override
    @Implementation
    protected boolean readRemoteRssi() {
        FakeRing ring = ring();
        if (ring == null || !isConnected()) return false;
        post(() -> callback().onReadRemoteRssi(gatt, ring.getRssi(), BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected boolean requestConnectionPriority(int priority) {
        return isConnected();
    }

    /** The ring drops the link (out of range, restart, power off). */
    void dropLink() {
        main.post(() -> {
            if (isConnected()) notifyDisconnection(gatt.getDevice().getAddress());
        });
    }
}
