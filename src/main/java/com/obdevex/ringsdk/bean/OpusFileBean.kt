/*
 * Holds one audio file's encoding settings and optional raw bytes, as a Parcelable that can travel
 * in an Intent or Bundle.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OpusFileBean(
    var fileName: String = "",
    var fileTime: Long = 0,
    var fileVersion: Int = 0,
    var channelCount: Int = 0,
    var sampleFrequency: Int = 0,
    var frameDuration: Int = 0,
    var frameSize: Int = 0,
    var bitRate: Int = 0,
    var fileBytes: ByteArray? = null
) : Parcelable
