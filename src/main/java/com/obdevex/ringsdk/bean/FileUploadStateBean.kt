package com.obdevex.ringsdk.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 文件上传状态
 *
 */
@Parcelize
data class FileUploadStateBean(
    var curFileName:String = "",//当前上传文件
    var curFileTime:Long = 0L,//当前上传文件的时间
    var curFileProgress:Int = 0,//当前文件的上传进度
    var curFileNum:Int = 0,//正在上传此文件的索引
    var totalFiles:Int = 0//总共需要上传的文件数量
):Parcelable
