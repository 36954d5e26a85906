/*
 * Holds one alarm's settings for the device with the given MAC. As a data class, equality compares
 * every field, including alarmId.
 */
package com.obdevex.aizo.sdk.bean

data class AlarmClock(
    /**
     * 闹钟所属手环的mac地址
     */
    var mac: String = "",
    /**
     * 闹钟时间
     */
    var time: Int = 0,
    /**
     * 闹钟备注名
     */
    var name: String = "",
    /**
     * 重复周期
     */
    var cycle: Int = 0,
    /**
     * 闹钟是否开启
     */
    var isOpen: Boolean = false,
    /**
     * 闹钟状态
     */
    var status: Int = 0,
    /**
     * 闹钟持续时间
     */
    var duration: Int = 5,
    /**
     * 闹钟id
     */
    var alarmId: Int = 0


    )
