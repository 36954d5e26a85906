/*
 * Delivers a voice recording setting result, same type as VoiceRecordSettingCallback.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordSettingResult

fun interface VoiceRecordParamCallback {
    fun onResult(result: VoiceRecordSettingResult)
}
