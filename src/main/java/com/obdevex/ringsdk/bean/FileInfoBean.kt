package com.obdevex.ringsdk.bean

/**
 * 文件信息
 *
 */
data class FileInfoBean(
    var fileName:String = "",
    var filePath:String = "",
    var fileType:Int = 0,
    var fileTime:Long = 0L,
    var fileSize:Long = 0L
)
