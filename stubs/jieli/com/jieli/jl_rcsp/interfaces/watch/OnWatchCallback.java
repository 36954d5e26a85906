// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.jl_rcsp.interfaces.watch;

import android.bluetooth.BluetoothDevice;

public abstract class OnWatchCallback {
    public void onCurrentWatchInfo(BluetoothDevice device, String watchInfo) {
    }

    public void onWatchSystemInit(int code) {
    }
}
