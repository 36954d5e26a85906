package com.obdevex.ringsdk.bean

import java.util.concurrent.ConcurrentHashMap

/** Packets of one file transfer (AC21..AC25), keyed by packet number; kept through drake serialize. */
data class BeFileDataWithRfbpPktCache(
    var pktListMapId: Long,
    var datetime: Long,
    var dataType: Int,
    var pktAckFreq: Int,
    var pktStartNum: Int,
    var curAckSn: Int,
    val pktList: ConcurrentHashMap<Int, RawDataPktMc>,
) : java.io.Serializable
