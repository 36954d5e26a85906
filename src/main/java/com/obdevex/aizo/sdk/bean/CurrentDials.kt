/*
 * Pairs a device MAC with a dial ID and two status flags.
 */
package com.obdevex.aizo.sdk.bean

data class CurrentDials(

    val mac:String,
    var dialId:String = "",
    var isCurrent:Boolean = false,
    var watchLocal:Boolean = false
    )
