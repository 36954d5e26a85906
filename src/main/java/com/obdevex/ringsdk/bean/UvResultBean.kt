/*
 * Mutable UV reply; processUvData fills it with code 1 and the parsed readings.
 */
package com.obdevex.ringsdk.bean

class UvResultBean {
    var code: Int = 0
    var message: String = ""
    var data: MutableList<UvItem> = mutableListOf()
}
