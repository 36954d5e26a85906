package com.bravotia.ring_sdk.adapter

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.VibrateToggleModel
import com.obdevex.ringsdk.bean.VibrateWainingModel
import com.obdevex.ringsdk.bean.VibrationModeBean
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SerialQueue

class AndroidRingSDKAdapter : RingSDKAdapter {

	internal var connectedMac: String? = null
	@Volatile private var initialized = false
	internal val mainHandler = Handler(Looper.getMainLooper())
	@Volatile internal var autoReconnectEnabled = true
	internal val connectionEpoch = ConnectionEpoch()

	companion object

	// ----- Alarm -----
	override fun enableAlarm(index: Int, enabled: Boolean, completion: (Result<Boolean>) -> Unit) {
		// When not connected, completion runs at once on the caller's thread; every other result
		// is posted to the main looper.
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val targetId = clampAlarmId(index)
		// Both the alarm reply and the timeout below report through this guard, so completion is
		// meant to fire once.
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.getVibrateAlarm { list ->
			val alarm = list.find { it.id == targetId }
			if (alarm != null) {
				alarm.open = if (enabled) 1 else 0
				// Sent with the edited alarm record; the value is passed through as is.
				alarm.opType = 3
				Log.d("RingSDK.Android", "enableAlarm: id=$targetId enabled=$enabled")
				ServiceSdkCommandV2.setVibrateAlarm(alarm, EnableAlarmCallback(guard))
			} else {
				guard.call(Result.failure(Exception("Alarm id=$targetId not found")))
			}
		}
		// Without this timer, a missing or lost SDK reply would leave the caller waiting forever.
		mainHandler.postDelayed({
			guard.call(Result.failure(Exception("enableAlarm timed out")))
		}, 10_000L)
	}

	internal fun requestNotificationVibration(type: Int, completion: (Boolean) -> Unit) {
		// True while the captured connection still owns the ring session for the given MAC.
		fun ownsSession(
			adapter: AndroidRingSDKAdapter,
			sessionToken: Int,
			macAddress: String?
		): Boolean = adapter.initialized &&
			adapter.autoReconnectEnabled &&
			adapter.isConnected() &&
			adapter.connectionEpoch.permits(sessionToken) &&
			!macAddress.isNullOrBlank() &&
			macAddress == adapter.connectedMac &&
			macAddress.equals(
				try { BtHelper.mac() } catch (_: Exception) { null },
				ignoreCase = true
			)

		// The MAC and connect attempt are captured now, so a reconnect before the posted work runs
		// makes ownsSession fail instead of vibrating the new session.
		val owner = connectedMac
		val capturedConnectAttempt = getConnectAttempt()
		// nanoTime is monotonic, so the 5 s budget (5_000_000_000 ns) holds even if the wall clock
		// changes. It covers both the main-thread hop and the queue wait.
		val deadlineNanos = System.nanoTime() + 5_000_000_000L
		mainHandler.post {
			// Ownership is checked again here because the session may have dropped while this was
			// waiting on the main looper.
			if (!ownsSession(this, capturedConnectAttempt, owner) ||
				System.nanoTime() >= deadlineNanos
			) {
				nativeLog("D", "notification_vibration reason_code=notification_owner_not_ready")
				completion(false)
				return@post
			}

			val recipient = NotificationRecipient(
				delivery = completion,
				adapter = this,
				sessionToken = capturedConnectAttempt,
				macAddress = owner
			)
			// Admitted only when the queue is idle; a pending command makes this request fail
			// rather than wait behind it.
			val admitted = SerialQueue.shared.enqueueIfIdle(
				timeoutMs = 5_000L,
				label = "notificationVibration",
				recipient = recipient
			) { respond ->
				if (!ownsSession(this, capturedConnectAttempt, owner) ||
					System.nanoTime() >= deadlineNanos
				) {
					// Checked a third time because the queued block may start after a disconnect
					// or after the deadline.
					respond(false)
					return@enqueueIfIdle
				}
				try {
					ServiceSdkCommandV2.callVibrationExperience(type, NotificationAccepted(respond))
				} catch (_: Exception) {
					nativeLog("W", "notification_vibration reason_code=notification_dispatch_failed")
					respond(false)
				}
			}
			if (!admitted) {
				nativeLog("D", "notification_vibration reason_code=notification_queue_busy")
				// Already on the main thread, so completion is called directly rather than posted.
				completion(false)
			}
		}
	}

	override fun testVibration(type: Int, completion: (Result<Boolean>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.callVibrationExperience(type, TestVibrationCallback(guard))
		// Reports success after 2 s even if the SDK never answers; a real reply only counts if it
		// reaches the guard first.
		mainHandler.postDelayed({ guard.call(Result.success(true)) }, 2_000L)
	}

	// ----- Vibration switches -----
	override fun getVibrationSwitches(completion: (Result<List<Map<String, Any?>>>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val guard = OnceGuard<Result<List<Map<String, Any?>>>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.getVibrateToggle(0) { models ->
			val result = models.map { m ->
				mapOf<String, Any?>("type" to m.type, "isOn" to (m.status == 1))
			}
			guard.call(Result.success(result))
		}
		mainHandler.postDelayed({
			// A timeout gives an empty list rather than a failure, so callers cannot tell "no
			// switches" from "no reply".
			guard.call(Result.success(emptyList()))
		}, 10_000L)
	}

	override fun setVibrationSwitches(
		switches: List<Map<String, Any>>,
		completion: (Result<Boolean>) -> Unit
	) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		// A missing type becomes 0, and an isOn that is not a Boolean counts as off.
		val sdkModels = switches.map { map ->
			VibrateToggleModel(
				(map["type"] as? Number)?.toInt() ?: 0,
				if (map["isOn"] as? Boolean == true) 1 else 0
			)
		}
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.setVibrateToggle(sdkModels, SetVibrationSwitchesCallback(guard))
		mainHandler.postDelayed({
			guard.call(Result.failure(Exception("setVibrationSwitches timed out")))
		}, 10_000L)
	}

	// ----- Vibration config -----
	override fun getVibrationConfig(index: Int, completion: (Result<List<Map<String, Any?>>>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val guard = OnceGuard<Result<List<Map<String, Any?>>>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.getVibrationMode(index, VibrationConfigCallback(guard))
		mainHandler.postDelayed({
			guard.call(Result.success(emptyList()))
		}, 10_000L)
	}

	override fun setVibrationConfig(config: Map<String, Any>, completion: (Result<Boolean>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		// "index" takes precedence over "modeNo"; if neither is a number, 1 is used. Example: an
		// empty map sends (1, 3, 5, 5).
		val index = ((config["index"] ?: config["modeNo"]) as? Number)?.toInt() ?: 1
		val times = (config["times"] as? Number)?.toInt() ?: 3
		val duration = (config["duration"] as? Number)?.toInt() ?: 5
		val interval = (config["interval"] as? Number)?.toInt() ?: 5
		val bean = VibrationModeBean(index, times, duration, interval)
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.setVibrationMode(bean, SetVibrationConfigCallback(guard))
		mainHandler.postDelayed({
			guard.call(Result.failure(Exception("setVibrationConfig timed out")))
		}, 10_000L)
	}

	// ----- Health Warning -----
	override fun getHealthWarnings(type: Int?, all: Boolean, completion: (Result<List<Map<String, Any?>>>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		// A query type of 0 is sent whenever all is set or no type is given.
		val queryType = if (all || type == null) 0 else type
		val guard = OnceGuard<Result<List<Map<String, Any?>>>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.getVibrateWaining(queryType) { models ->
			val result = models.map { m ->
				mapOf<String, Any?>(
					"type" to m.type,
					"highSwitchOn" to (m.tooHighToggle == 1),
					"highThreshold" to m.tooHighValue,
					"lowSwitchOn" to (m.tooLowToggle == 1),
					"lowThreshold" to m.tooLowValue
				)
			}
			guard.call(Result.success(result))
		}
		mainHandler.postDelayed({
			guard.call(Result.success(emptyList()))
		}, 10_000L)
	}

	override fun setHealthWarning(setting: Map<String, Any?>, completion: (Result<Boolean>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		// A missing type becomes 1, and missing thresholds become 0 with their switches off.
		val type = (setting["type"] as? Number)?.toInt() ?: 1
		val highSwitchOn = setting["highSwitchOn"] as? Boolean == true
		val highThreshold = (setting["highThreshold"] as? Number)?.toInt() ?: 0
		val lowSwitchOn = setting["lowSwitchOn"] as? Boolean == true
		val lowThreshold = (setting["lowThreshold"] as? Number)?.toInt() ?: 0
		val sdkModel = VibrateWainingModel(
			type,
			if (highSwitchOn) 1 else 0, highThreshold,
			if (lowSwitchOn) 1 else 0, lowThreshold
		)
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.setVibrateWarning(sdkModel, SetHealthWarningCallback(guard))
		mainHandler.postDelayed({
			guard.call(Result.failure(Exception("setHealthWarning timed out")))
		}, 10_000L)
	}

	// ----- Notification Records -----
	// Always answers with an empty list.
	override fun getNotificationRecords(completion: (Result<List<Map<String, Any?>>>) -> Unit) {
		mainHandler.post { completion(Result.success(emptyList())) }
	}

	// ----- Touch State -----
	override fun getTouchState(completion: (Result<Map<String, Any?>>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val guard = OnceGuard<Result<Map<String, Any?>>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.getDeviceSmartTouchMode(TouchStateCallback(guard, this))
		mainHandler.postDelayed({ guard.call(Result.failure(Exception("getTouchState timed out"))) }, 10_000L)
	}

}
