/*
 * Same shape as VoiceRecordParamResult: a code, a message and a VoiceRecordParam that defaults to
 * null.
 */
package com.obdevex.ringsdk.bean.devicesetting

import com.obdevex.ringsdk.bean.InterfaceCommonCallbackBean

data class VoiceRecordSettingResult(override var code: Int = 0, override var message: String = "", override var data: VoiceRecordParam? = null) : InterfaceCommonCallbackBean<VoiceRecordParam>
