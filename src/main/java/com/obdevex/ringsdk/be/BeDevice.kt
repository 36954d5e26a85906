package com.obdevex.ringsdk.be

/** 扫描到的信息  */
data class BeDevice(
    var mac: String = "",
    var name: String = ""
)
