/*
 * Forwards callbacks from a RingSDKAdapter to Flutter as maps on the "com.ring.sdk/events"
 * EventChannel. Each EventBridge acts as the channel's stream handler, and its onListen and
 * onCancel call update. That keeps a per-adapter list of weakly held bridges, each tagged with its
 * subscription generation, and then reinstalls or clears the adapter's callbacks. Adapter
 * callbacks and sendEvent fan out to every listed target. dispatch drops any payload whose
 * generation is stale and posts the rest to the main looper, where the sink is called.
 */
package com.bravotia.ring_sdk.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import java.lang.ref.WeakReference
import java.util.IdentityHashMap
import java.util.UUID

/**
 * 事件桥接 -- 将 RingSDKAdapter 的回调转换为 Flutter EventChannel 事件。
 * 每个桥接实例持有独立的 sink。
 */
class EventBridge(private val adapter: RingSDKAdapter) : StreamHandler {

    companion object {
        private const val TAG = "RingSDK.EventBridge"

        private const val CHANNEL_NAME = "com.ring.sdk/events"

        /**
         * Pairs a bridge with the generation it held when it subscribed; the weak reference keeps
         * the registry from holding a bridge that is otherwise unreachable.
         */
        private data class Target(
            val bridge: WeakReference<EventBridge>,
            val generation: Long
        )

        private val registryLock = Any()
        /**
         * Keyed by identity, so two adapters that compare equal still get separate target lists.
         */
        private val targetsByAdapter = IdentityHashMap<RingSDKAdapter, List<Target>>()
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Dispatch a payload to every registered bridge.
         */
        fun sendEvent(data: Map<String, Any>) {
            // Keep the registry lock short and outside sink callbacks.
            val targets = synchronized(registryLock) {
                targetsByAdapter.values.flatten()
            }
            /**
             * Unlike send, no "event" key is added here; the caller's map is dispatched as given,
             * and dispatch still filters by generation.
             */
            targets.forEach { target -> target.bridge.get()?.dispatch(data, target.generation) }
        }

        /**
         * Rebuilds the adapter's list by dropping collected bridges and any earlier entry for this
         * bridge, then re-adds the bridge when generation is non-null. Example: targets A(gen 1)
         * and B(gen 3); B cancels, leaving [A], and the callbacks are reinstalled over [A]; then A
         * cancels, the list is empty, the adapter entry is removed and every callback is set to
         * null.
         */
        private fun update(bridge: EventBridge, generation: Long?) {
            synchronized(registryLock) {
                val existing = targetsByAdapter[bridge.adapter].orEmpty()
                    .filter { it.bridge.get() != null && it.bridge.get() !== bridge }
                    .toMutableList()
                generation?.let { existing.add(Target(WeakReference(bridge), it)) }
                if (existing.isEmpty()) {
                    targetsByAdapter.remove(bridge.adapter)
                    clearCallbacks(bridge.adapter)
                } else {
                    targetsByAdapter[bridge.adapter] = existing
                    // The callbacks capture this exact list, so every registry change must
                    // reinstall them before it has any effect.
                    installCallbacks(bridge.adapter, existing)
                }
            }
        }

        private fun installCallbacks(adapter: RingSDKAdapter, targets: List<Target>) {
            adapter.onConnectionStateChanged = { event -> send(targets, "connectionStateChanged", event) }
            adapter.onScanResult = { devices -> send(targets, "devicesFound", mapOf("devices" to devices)) }
            adapter.onBatteryUpdated = { event -> send(targets, "batteryUpdated", event) }
            adapter.onMeasureResult = { event -> send(targets, "measureResult", event) }
            adapter.onSportRealTimeData = { event -> send(targets, "sportRealTimeData", event) }
            adapter.onTouchEvent = { event -> send(targets, "touchEvent", event) }
            adapter.onSOSAlert = { event -> send(targets, "sosAlert", event) }
            adapter.onAudioRecordStatus = { event -> send(targets, "audioRecordStatus", event) }
            adapter.onAudioReceiveProgress = { event -> send(targets, "audioReceiveProgress", event) }
            adapter.onAudioReceiveCompletion = { event -> send(targets, "audioReceiveCompletion", event) }
            adapter.onDeviceFeaturesChanged = { event -> send(targets, "deviceFeaturesChanged", event) }
            adapter.onEmotionRealTimeData = { event -> send(targets, "emotionRealTimeData", event) }
            // The one two-argument callback; level and message are packed into a map.
            adapter.onLogMessage = { level, message -> send(targets, "nativeLog", mapOf("level" to level, "message" to message)) }
        }

        private fun clearCallbacks(adapter: RingSDKAdapter) {
            adapter.onConnectionStateChanged = null
            adapter.onScanResult = null
            adapter.onBatteryUpdated = null
            adapter.onMeasureResult = null
            adapter.onSportRealTimeData = null
            adapter.onTouchEvent = null
            adapter.onSOSAlert = null
            adapter.onAudioRecordStatus = null
            adapter.onAudioReceiveProgress = null
            adapter.onAudioReceiveCompletion = null
            adapter.onDeviceFeaturesChanged = null
            adapter.onEmotionRealTimeData = null
            adapter.onLogMessage = null
        }

        /**
         * Copies data so the "event" key never lands in the caller's map; the same payload object
         * is then shared by all targets.
         */
        private fun send(targets: List<Target>, event: String, data: Map<String, Any?>) {
            val payload = HashMap(data)
            payload["event"] = event
            targets.forEach { target -> target.bridge.get()?.dispatch(payload, target.generation) }
        }
    }

    /**
     * Fixed for the bridge's lifetime, unlike subscriptionId, which changes on each onListen.
     */
    private val bridgeId = UUID.randomUUID().toString()

    @Volatile
    private var eventSink: EventSink? = null
    /**
     * Volatile because dispatch reads it on the adapter's calling thread and again on the main
     * thread.
     */
    @Volatile
    private var subscriptionGeneration: Long = 0
    private var subscriptionId: String = UUID.randomUUID().toString()
    private var registrations: Long = 0
    private var cancellations: Long = 0
    private var sendAttempts: Long = 0
    private var eventChannel: EventChannel? = null

    fun register(messenger: BinaryMessenger) {
        eventChannel = EventChannel(messenger, CHANNEL_NAME).also {
            it.setStreamHandler(this)
        }
    }

    fun unregister() {
        // Cancelling first bumps the generation, which voids already-posted events, and removes
        // this bridge from the registry.
        onCancel(null)
        eventChannel?.setStreamHandler(null)
        eventChannel = null
    }

    override fun onListen(arguments: Any?, events: EventSink?) {
        Log.d(TAG, "onListen")
        // A fresh generation makes events queued under the previous subscription fail their check
        // in dispatch.
        subscriptionGeneration += 1
        val generation = subscriptionGeneration
        subscriptionId = UUID.randomUUID().toString()
        registrations += 1
        // Resets per subscription, while registrations and cancellations keep counting over the
        // bridge's lifetime.
        sendAttempts = 0
        eventSink = events
        update(this, generation)
    }

    override fun onCancel(arguments: Any?) {
        Log.d(TAG, "onCancel")
        subscriptionGeneration += 1
        cancellations += 1
        eventSink = null
        update(this, null)
    }

    /**
     * The generation is checked twice: once here to avoid posting at all, and once inside the post
     * because onCancel or a new onListen may run before it executes. The sink identity test
     * catches a replaced sink.
     */
    private fun dispatch(payload: Map<String, Any?>, generation: Long = subscriptionGeneration) {
        if (generation != subscriptionGeneration) return
        val sink = eventSink ?: return
        mainHandler.post {
            if (generation != subscriptionGeneration || eventSink !== sink) return@post
            try {
                val wrapped = HashMap(payload)
                sendAttempts += 1
                wrapped["_ringBridge"] = mapOf(
                    "bridge_id" to bridgeId,
                    "subscription_id" to subscriptionId,
                    "send_attempt_count" to sendAttempts,
                    "registration_count" to registrations,
                    "cancellation_count" to cancellations
                )
                // Flutter expects EventSink calls on the platform thread, hence the post to the
                // main looper.
                sink.success(wrapped)
            } catch (e: Exception) {
                // A failed send is only logged; the event is dropped, and sendAttempts has already
                // counted it.
                Log.e(TAG, "Failed to send event", e)
            }
        }
    }
}
