/*
 * Asks the vibration manager to play the notification-event pattern, then passes its boolean
 * result to the callback.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.vibrate.VibrateManager

/**
 * 让设备按消息提醒类型振动，并回调发送结果
 */
suspend fun messageNotifyEvent(callback: BCallback) {
    val b = VibrateManager.sendExperience(VibrateManager.VIBRATE_TYPE_NOTIFICATION_EVENT)
    callback.result(b)
}
