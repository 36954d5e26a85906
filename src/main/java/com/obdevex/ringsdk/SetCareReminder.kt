/*
 * Passes the reminder settings and callback to the reminder manager on an IO worker and suspends
 * until that call returns; the callback is never invoked here.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.core.BeCareReminderManager
import com.obdevex.ringsdk.bean.care.CareReminderBean
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.aizo.ble.util.Ktx.runIo

/**
 * 设置关怀提醒参数
 *
 * @param   reminder    提醒的参数
 * @param   callback    设置结果回调
 */
suspend fun setCareReminder(reminder: CareReminderBean, callback: BCallback) {
    runIo {
        BeCareReminderManager.setCareReminder(reminder, callback)
    }.await()
}
