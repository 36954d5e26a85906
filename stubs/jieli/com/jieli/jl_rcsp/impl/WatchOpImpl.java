// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.jl_rcsp.impl;

import android.bluetooth.BluetoothDevice;
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener;
import com.jieli.jl_fatfs.model.FatFile;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchCallback;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback;
import com.jieli.jl_rcsp.model.NotificationMsg;
import com.jieli.jl_rcsp.model.base.BaseError;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in speaks no watch protocol: it keeps the registered callbacks, and every watch
 * operation ends in failure.
 */
public abstract class WatchOpImpl {
    /** Error code the stand-in reports for every watch operation. */
    public static final int ERR_NO_WATCH = 1;

    private final List<OnWatchCallback> watchCallbacks = new CopyOnWriteArrayList<>();

    /**
     * The looper argument is ignored, and every callback here runs at once on the calling thread.
     */
    public WatchOpImpl(int callbackLooper) {
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void registerOnWatchCallback(OnWatchCallback callback) {
        if (callback != null && !watchCallbacks.contains(callback)) watchCallbacks.add(callback);
    }

    /**
     * Connection changes and received device data are dropped here, so the registered
     * OnWatchCallbacks are never called. Jieli's SDK instead parses such data with its watch
     * protocol.
     */
    public void notifyBtDeviceConnection(BluetoothDevice device, int status) {
    }

    public void notifyReceiveDeviceData(BluetoothDevice device, byte[] data) {
    }

    public void release() {
        watchCallbacks.clear();
    }

    public void getCurrentWatchInfo(OnWatchOpCallback<String> callback) {
        fail(callback);
    }

    public void setCurrentWatchInfo(String path, OnWatchOpCallback<Boolean> callback) {
        fail(callback);
    }

    public void listWatchList(OnWatchOpCallback<List<String>> callback) {
        fail(callback);
    }

    public void getCustomWatchBgInfo(String path, OnWatchOpCallback<String> callback) {
        fail(callback);
    }

    public void enableCustomWatchBg(String path, OnWatchOpCallback<FatFile> callback) {
        fail(callback);
    }

    public void getWatchMessage(String path, OnWatchOpCallback<String> callback) {
        fail(callback);
    }

    public void pushMessageInfo(NotificationMsg message, OnWatchOpCallback<Boolean> callback) {
        fail(callback);
    }

    public void createWatchFile(String localPath, boolean noNeedCheck, OnFatFileProgressListener listener) {
        if (listener == null) return;
        listener.onStart(localPath);
        listener.onStop(ERR_NO_WATCH);
    }

    public void deleteWatchFile(String path, OnFatFileProgressListener listener) {
        if (listener == null) return;
        listener.onStart(path);
        listener.onStop(ERR_NO_WATCH);
    }

    private static void fail(OnWatchOpCallback<?> callback) {
        if (callback != null) callback.onFailed(new BaseError(ERR_NO_WATCH, "no Jieli watch behind the stand-in"));
    }
}
