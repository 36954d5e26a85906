/*
 * Loads every vibrate alarm from VibrateManager inside runIo, suspends until loading finishes,
 * then hands the alarms to callback.onVibrateAlarms.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.VibrateAlarmsCallback
import com.obdevex.ringsdk.vibrate.VibrateManager
import com.obdevex.aizo.ble.util.Ktx.runIo

suspend fun runVibrateAlarm(callback: VibrateAlarmsCallback) {
    val vibrateAlarms = runIo {
        VibrateManager.getAllAlarm()
    }.await()
    callback.onVibrateAlarms(vibrateAlarms)
}
