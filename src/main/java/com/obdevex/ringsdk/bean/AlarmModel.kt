package com.obdevex.ringsdk.bean

/** A vibration alarm on the ring. opType: 1 add, 2 delete, 3 modify; time in minutes of the day. */
class AlarmModel(
    var id: Int = 0,
    var duration: Int = 0,
    var repeats: CharArray = CharArray(7) { '0' },
    var time: Long = 0L,
    var isOpen: Int = 0,
    var name: String = "",
    var opType: Int = 0,
)
