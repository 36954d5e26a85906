package com.obdevex.ringsdk.bean

import java.util.concurrent.ConcurrentHashMap

/** Packets of one raw-data session (CC21..CC25), keyed by packet number. */
class BeRawDataPktCache {
    var pktListMapId: Long = 0L
    var datetime: Long = 0L
    var dataType: Int = 0
    var pktAckFreq: Int = 0
    var pktStartNum: Int = 0
    var curAckSn: Int = 0
    var curAckTime: Long = 0L
    var curAckCount: Int = 0
    var checkedPktNum: Int = 0
    val pktList: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap()
}
