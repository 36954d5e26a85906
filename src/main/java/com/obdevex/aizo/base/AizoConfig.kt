package com.obdevex.aizo.base

object AizoConfig {

    const val VERSION_NAME = "2.1.2"
    const val VERSION_CODE = 20102

    /*应用内部文件夹 包名之下*/
    var appFilePath = ""

    /*外部存储 app 文件目录下*/
    var sdFilePath = ""

    /*外部存储 app 缓存目录下*/
    var sdCacheFilePath = ""

    /*表盘文件存放路径*/
    var marketSkinFilePath = ""

    /*diy 表盘文件存放路径*/
    var marketSkinDiyFilePath = ""

    val JL_DIAL_ID_AFT = ""

    val JL_DIAL_BG = ""

    val JL_DIAL_FG = ""
}
