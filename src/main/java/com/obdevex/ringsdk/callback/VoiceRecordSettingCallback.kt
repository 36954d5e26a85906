/*
 * Delivers a voice recording setting result in one call.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordSettingResult

fun interface VoiceRecordSettingCallback {
    fun onResult(result: VoiceRecordSettingResult)
}
