package com.obdevex.ringsdk.bean

/** One received file/raw-data packet. */
data class RawDataPktMc(
    val key: Long,
    val datetime: Long,
    val dataType: Int,
    val transType: Int,
    val pktAckFreq: Int,
    val curPktNum: Int,
    val isLastPkt: Int,
    val fields: List<ByteArray>,
    val bytes: ByteArray,
) : java.io.Serializable
