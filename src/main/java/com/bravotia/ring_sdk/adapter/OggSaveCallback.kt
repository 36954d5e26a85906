/*
 * Writes converted Ogg bytes into the app's voice_record folder as the given name plus .ogg,
 * replacing any existing file of that name; empty bytes only log a warning.
 */
package com.bravotia.ring_sdk.adapter

import android.content.Context
import android.util.Log
import com.obdevex.ringsdk.bean.OpusFileBean
import com.obdevex.ringsdk.callback.OggFileCallback
import java.io.File

class OggSaveCallback(
    private val context: Context,
    private val nameWithoutExt: String,
    private val fileBean: OpusFileBean
) : OggFileCallback {
    override fun onResult(bytes: ByteArray) {
        if (bytes.isNotEmpty()) {
            val dir = File(context.filesDir, "voice_record")
            if (!dir.exists()) dir.mkdirs()
            val target = File(dir, "$nameWithoutExt.ogg")
            if (target.exists()) target.delete()
            // An I/O error from writeBytes is not caught here and propagates out of onResult.
            target.writeBytes(bytes)
            Log.d("RingSDK.Android", "fetchAudioFiles onReceive: saved ogg to ${target.absolutePath}")
        } else {
            Log.w("RingSDK.Android", "fetchAudioFiles onReceive: opusToOgg returned empty bytes for ${fileBean.fileName}")
        }
    }
}
