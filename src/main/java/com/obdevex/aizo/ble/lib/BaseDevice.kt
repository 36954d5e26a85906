package com.obdevex.aizo.ble.lib

import com.obdevex.aizo.ble.callback.ConnectCallback
import com.obdevex.aizo.ble.callback.ReconnectCallback
import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.ble.util.ALifeScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What BleDevice and SppDevice share: the listeners, the link state and the automatic reconnect
 * (reconnectDelay seconds after a lost link or a failed attempt, while reconnect is on, not paused
 * and no disconnect() was asked for).
 */
abstract class BaseDevice(
    val mac: String,
    private val reconnect: Boolean,
    private val reconnectDelay: Int
) {
    private val callbacks = CopyOnWriteArrayList<ConnectCallback>()
    private val reconnectCallbacks = CopyOnWriteArrayList<ReconnectCallback>()
    private val scope = ALifeScope()
    private var reconnectJob: Job? = null

    @Volatile
    private var connected = false

    @Volatile
    protected var connecting = false

    /** True until connect() is asked for, and again after disconnect(): no automatic reconnect. */
    @Volatile
    protected var stopped = true

    @Volatile
    private var paused = false

    /** Opens the link; ends in linkUp() or connectFailed(). */
    protected abstract fun openLink()

    /** Closes the link at once, without callbacks. */
    protected abstract fun closeLink()

    fun isConnect(): Boolean = connected

    fun addCallback(callback: ConnectCallback) {
        callbacks.addIfAbsent(callback)
    }

    fun cleanCallback() {
        callbacks.clear()
    }

    fun addReconnectCallback(callback: ReconnectCallback) {
        reconnectCallbacks.addIfAbsent(callback)
    }

    fun removeReconnectCallback(callback: ReconnectCallback) {
        reconnectCallbacks.remove(callback)
    }

    fun cleanReconnectCallback() {
        reconnectCallbacks.clear()
    }

    @Synchronized
    fun connect() {
        stopped = false
        reconnectJob?.cancel()
        if (connected || connecting) return
        connecting = true
        openLink()
    }

    fun disconnect() {
        stopped = true
        reconnectJob?.cancel()
        val wasUp = connected || connecting
        closeLink()
        connecting = false
        if (wasUp) linkDown()
    }

    /** Stops the automatic reconnect; connect() still works. */
    fun pauseReconnect() {
        paused = true
        reconnectJob?.cancel()
    }

    /** Allows the automatic reconnect again, and schedules one if the link is down. */
    fun continueReconnect() {
        paused = false
        if (!connected && !connecting) scheduleReconnect()
    }

    protected fun linkUp() {
        connecting = false
        connected = true
        alogB(mac, "link up")
        callbacks.forEach { it.connect() }
    }

    protected fun linkDown() {
        val wasConnected = connected
        connected = false
        connecting = false
        alogB(mac, "link down")
        if (wasConnected) callbacks.forEach { it.disconnect() }
        scheduleReconnect()
    }

    protected fun connectFailed(throwable: Throwable, state: Int) {
        connecting = false
        alog(throwable)
        callbacks.forEach { it.connectError(throwable, state) }
        scheduleReconnect()
    }

    protected fun deliver(callback: (ConnectCallback) -> Unit) {
        callbacks.forEach { runCatching { callback(it) }.exceptionOrNull()?.let { e -> alog(e) } }
    }

    private fun scheduleReconnect() {
        if (!reconnect || paused || stopped) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(reconnectDelay * 1000L)
            synchronized(this@BaseDevice) {
                if (connected || connecting || paused || stopped) return@launch
                connecting = true
            }
            reconnectCallbacks.forEach { it.reconnect() }
            openLink()
        }
    }
}
