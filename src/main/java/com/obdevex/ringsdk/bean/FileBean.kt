package com.obdevex.ringsdk.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 文件信息
 *
 */
@Parcelize
data class FileBean(
    var fileName:String = "",
    var fileType:String = "",
    var fileTime:Long = 0L,
    var fileBytes:ByteArray = ByteArray(0)
):Parcelable
