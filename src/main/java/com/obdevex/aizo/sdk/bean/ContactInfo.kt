package com.obdevex.aizo.sdk.bean

/**
 * 联系人
 */
data class ContactInfo(
    var name: String = "",
    var number: String = ""
)
