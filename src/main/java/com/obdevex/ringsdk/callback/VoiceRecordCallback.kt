/*
 * Follows a voice recording: a start result, upload progress, received file data and a final
 * result, each as its own type.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.FileUploadStateBean
import com.obdevex.ringsdk.bean.OpusFileBean
import com.obdevex.ringsdk.bean.VoiceRecordResultBean

interface VoiceRecordCallback {
    fun onStart(result: VoiceRecordResultBean)
    fun onProgress(progress: FileUploadStateBean)
    fun onReceive(result: OpusFileBean)
    fun onFinish(result: VoiceRecordResultBean)
}
