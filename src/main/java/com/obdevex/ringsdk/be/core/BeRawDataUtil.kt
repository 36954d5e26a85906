/*
 * Reassembles segmented raw-data uploads from the ring and answers the device with start,
 * acknowledgement and end-result frames sent through BtHelper. sendStartPkt registers a cache
 * keyed by data type and start time. Each data frame then passes through receiveRawDataPkt, which
 * stores it by sequence number, advances the contiguous-run marker in findFirstMissingPktSn and
 * decides whether to acknowledge. On the end frame, receiveRawDataEndPkt checks that no number is
 * missing, strips the headers via mergePktList and getPktPayload, hands the joined bytes to the
 * parser for the type and drops the cache. All caches share one synchronized map, and
 * lastMeasureId carries the start request's measure ID to PPI processing.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.aizo.ble.util.Ktx.runMain
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.BeRawDataPktCache
import com.obdevex.ringsdk.data_parser.BeHealthDataParser
import com.obdevex.ringsdk.data_parser.BeUvDataParser
import com.obdevex.ringsdk.emotion.BePpiDataUtil
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.ringsdk.ext.cleanMillSec
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.util.TimeUtil
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow

/**
 *  原始数据分包传输处理
 *  开始传输请求：0xCC 0x21
 *  Ack回复：0xCC 0x23
 *  传输结束结果：0xCC 0x25
 */
internal object BeRawDataUtil {
    //最近一次开始传输时的测量ID
    private var lastMeasureId = 0L

    //默认起始数据包号
    private const val defaultPktStartNum = 1

    //默认Ack数据包频率
    private const val defaultPktAckFreq = 5

    //数据包超时时长=1000毫秒
    private const val pktTimeoutMillis: Long = 1000  //1秒

    //用Map存放多个原始数据包列表Map，key=列表Map ID（设备本地时间戳13位+数据类型2位）@see buildPktCacheId，value=原始报文缓存列表
    private val rawDataPktCacheMap: MutableMap<Long, BeRawDataPktCache> by lazy{
        // Each single get, put or remove on this map is synchronized; there is one entry per
        // transfer, keyed by buildPktCacheId.
        Collections.synchronizedMap(HashMap<Long, BeRawDataPktCache>())
    }
    /**
     * 获取原始数据报文包缓存队列Map
     */
    @JvmName("rawDataPktCacheMapOf")
    private fun getRawDataPktCacheMap(): MutableMap<Long, BeRawDataPktCache>{
        return rawDataPktCacheMap
    }

    /**
     * 获取默认起始数据包号
     */
    fun getDefaultPktStartNum(): Int{
        return defaultPktStartNum
    }

    /**
     * 实时分段原始数据数据包接收处理
     */
    fun receiveRawDataPkt(bytes: ByteArray): Long{
        "收到原始数据报文".logBx("receiveRawDataPkt")
        // A return of 0 means nothing was cached or acknowledged; any other return value is the
        // cache id.
        if (bytes.size < 16) //数据合法包最小长度=2字节包头+6字节时间+1字节数据类型+1字节ack频率+2字节起始数据包编号+2字节当前数据包编号+1字节最后一包标志+1字节有效数据字长+0包数据=16
            return 0L

        // The last slice takes everything after the 16-byte header; its size is compared with the
        // declared length only later, in getPktPayload.
        val bytes2 = split(bytes, intArrayOf(2, 6, 1, 1, 2, 2, 1, 1, bytes.size-16))
        // A time field made only of zero bytes marks an unusable frame, and the frame is dropped
        // before the time is validated.
        if (BeDataReceive.isAllZero(bytes2[1])){
            return 0L
        }
        val isTimeCorrect = TimeUtil.checkDataTime(bytes2[1])
        if(!isTimeCorrect){
            "报文时间无效，停止处理.".logBx()
            return 0L
        }

        val dateTime = AizoComUtil.getTimeLong(bytes2[1])  //数据时间
        val dataType = bytes2[2].toIntBig()  //数据类型
        val ackFrequency = bytes2[3].toIntBig()  //ack频率
        val pktStartNum = bytes2[4].toIntBig()  //起始数据包编号：默认=1
        val pktNum = bytes2[5].toIntBig()  //当前数据包编号
        val isLastPkt = bytes2[6].toIntBig() == 1  //是否最后一包标志：1=最后一包
        val pktLength = bytes2[7].toIntBig()  //有效数据字长

        //检查原始数据报文缓存队列Map中是否存在指定的队列，若不存在则创建新列表，若已存在则取
        val pktListMapId = buildPktCacheId(dataType, dateTime)
        // A frame for a transfer with no cache yet creates the cache itself, using this frame's
        // ack frequency and start number; if the cache already exists, the stored values stay. The
        // ACK decision below always uses this frame's ackFrequency, not the stored pktAckFreq.
        if(!getRawDataPktCacheMap().containsKey(pktListMapId)){
            getRawDataPktCacheMap()[pktListMapId] = createPktCache(
                pktListMapId,
                dateTime,
                dataType,
                ackFrequency,
                pktStartNum)
        }
        val rawDataPktCache = getRawDataPktCacheMap()[pktListMapId]!!
        logBx("报文插入前，原始报文缓存队列号=${pktListMapId}, 数据类型=${dataType}, 报文序号=${pktNum}, 几包Ack=${ackFrequency}, 缓存队列中报文数量=${rawDataPktCache.pktList.size}, checkedPktNum=${rawDataPktCache.checkedPktNum}")

        // Frames numbered below the start number are dropped without an ACK; a repeated number
        // overwrites the bytes stored earlier for that number.
        if(pktNum >= rawDataPktCache.pktStartNum){  //当前包序号小于起始数据包编号时不再入队列
            //将当前报文插入缓存队列中
            putPktData(rawDataPktCache, pktNum, bytes)

            //检查Map中的数据包位置是否正确，并返回连续正确的最新数据包序号
            val chkIndexResult: Int //Map中连续正确、不缺失的最新数据包序号
            var lastPktNum = 0 //Map中最后一个数据包的序号
            // lastPktNum ends as the highest sequence number stored so far, which may lie beyond a
            // gap.
            for(entry in rawDataPktCache.pktList.entries){  //遍历一次求最大值
                if(lastPktNum < entry.key){ //求Map中最大Key值
                    lastPktNum = entry.key  //Map中最后一个数据包的序号（这里不是最新的回复Ack序号而是Map中最后一个数据包的序号）
                }
            }
            // chkIndexResult is one past the contiguous run, that is, the first missing number.
            // Example with start 1: frames 1, 2 and 4 stored give 3; frames 1 to 5 stored give 6.
            chkIndexResult = findFirstMissingPktSn(rawDataPktCache, lastPktNum)
            logBx("报文插入后，原始报文缓存队列号=${pktListMapId}, 数据类型=${dataType}, 缓存队列报文数量=${rawDataPktCache.pktList.size}, checkedPktNum=${rawDataPktCache.checkedPktNum}, lackPktNum=${chkIndexResult}, maxPktSn=${lastPktNum}")

            // Three cases send an ACK carrying chkIndexResult: a gap lies below the highest stored
            // number (frames 1, 2 and 4 send 3, naming the missing frame), the frame is flagged as
            // last, or the run end hits an ack boundary. Otherwise nothing is sent and curAckSn
            // keeps its old value.
            if(chkIndexResult < lastPktNum){  //如果结果不够，就回复当前结果
                //回复包序号不够
                logBx("原始数据回复ACK，原始报文缓存队列号=${pktListMapId}, 数据类型=${dataType}, ACK报文序号=${chkIndexResult}, 有报文缺失！")
                sendAckPkt(rawDataPktCache.dataType, rawDataPktCache.datetime, chkIndexResult)  //回复包序号
                // curAckSn and curAckTime record what was last acknowledged and when, with the
                // time passed through cleanMillSec.
                rawDataPktCache.curAckSn = chkIndexResult
                rawDataPktCache.curAckTime = System.currentTimeMillis().cleanMillSec()
            }
            else if(isLastPkt){  //如果是最后一包
                logBx("原始数据回复ACK，原始报文缓存队列号=${pktListMapId}, 数据类型=${dataType}, ACK报文序号=${chkIndexResult}, 已是最后一包！")
                sendAckPkt(rawDataPktCache.dataType, rawDataPktCache.datetime, chkIndexResult)  //回复包序号
                rawDataPktCache.curAckSn = chkIndexResult
                rawDataPktCache.curAckTime = System.currentTimeMillis().cleanMillSec()
            }
            else if ((chkIndexResult - 1) % ackFrequency == 0) {
                // The boundary test uses the next expected number. With frequency 5 and frames 1
                // to 5 in order, chkIndexResult is 6 and (6-1) % 5 == 0, so ACK 6 is sent. After
                // frames 1 to 4 it is 5, and 4 % 5 != 0, so nothing is sent.
                logBx("原始数据回复ACK，原始报文缓存队列号=${pktListMapId}, 数据类型=${dataType}, ACK报文序号=${chkIndexResult}, ACK报文数${ackFrequency}的整数倍！")
                sendAckPkt(rawDataPktCache.dataType, rawDataPktCache.datetime, chkIndexResult)  //AckCount的数据包的倍数，回复包序号
                rawDataPktCache.curAckSn = chkIndexResult
                rawDataPktCache.curAckTime = System.currentTimeMillis().cleanMillSec()
            }
        }

        // The id is returned even when the frame was dropped for being below the start number.
        return pktListMapId
    }

    /**
     * 清除指定数据包缓存队列（整个Map按键删除）
     */
    fun clearPktCache(pktListMapId: Long){
        pktListMapId.logBx("清除报文接收缓存")
        // The cache is reset before removal, so any caller still holding this object sees zeroed
        // fields and an empty packet map, not the old data.
        val rawDataPktCache = getPktCache(pktListMapId)
        if(rawDataPktCache != null) {
            resetPktCache(rawDataPktCache)
        }
        getRawDataPktCacheMap().remove(pktListMapId)
    }

    /**
     * 重置数据包缓存队列（重置Map）
     */
    fun resetPktCache(pktCache: BeRawDataPktCache){
        // Leaves the object like a fresh cache with zero id, time and type and the default ack
        // frequency and start number.
        pktCache.pktListMapId = 0               //原始报文缓存队列Map ID（设备本地时间戳13位+数据类型2位）
        pktCache.datetime = 0                  //报文接收中最新的时间戳
        pktCache.dataType = 0                   //数据类型，1-日常健康，6-PPI原始数据
        pktCache.pktAckFreq = defaultPktAckFreq                //每包Ack频率，2代表每2包回一个Ack
        pktCache.pktStartNum = defaultPktStartNum               //起始数据包编号
        pktCache.curAckSn = 0                    //回复Ack报文序号（0：不回复ack）
        pktCache.curAckTime = 0                 //最后一包ACK回复时间
        pktCache.curAckCount = 0                 //当前Ack计数
        pktCache.checkedPktNum = 0                  //已检查的连续数据包序号
        pktCache.pktList.clear()  //原始数据包缓存队列
    }

    /**
     * 从原始数据报文包中读取数据包的有效数据字长, 可能包括0
     */
    fun readPktDataLength(pktBytes: ByteArray?): Int{
        // Offset 15 is the length byte after 2+6+1+1+2+2+1 header bytes. Null input and frames
        // shorter than 16 bytes report 0. The value is the declared length and may exceed the
        // bytes actually present.
        if(pktBytes == null || pktBytes.size < 16){
            return 0
        }
        val dataLengthBytes = ByteArray(1)
        System.arraycopy(pktBytes, 15, dataLengthBytes, 0, dataLengthBytes.size)
        return dataLengthBytes.toIntBig()
    }

    /**
     * 从原始数据报文包缓存队列中读取指定的队列
     * @param   pktListMapId    原始数据包缓存队列Map ID（设备本地时间戳13位+数据类型2位）
     */
    fun getPktCache(pktListMapId: Long): BeRawDataPktCache?{
        // Returns null for an id that has no cache.
        return if(getRawDataPktCacheMap().containsKey(pktListMapId)){
            getRawDataPktCacheMap()[pktListMapId]
        } else{
            null
        }
    }

    /**
     * 新建原始数据包缓存队列
     * @param   pktCacheId    原始报文缓存队列Map ID（设备本地时间戳13位+数据类型2位）
     * @param   datetime        原始数据传输开始的数据起始时间戳
     * @param   pktAckFreq          每包Ack频率，2代表每2包回一个Ack
     * @param   pktStartNum         起始数据包编号，默认=1
     */
    fun createPktCache(
        pktCacheId: Long,
        datetime: Long,
        dataType: Int,
        pktAckFreq: Int = defaultPktAckFreq,
        pktStartNum: Int = defaultPktStartNum
    ): BeRawDataPktCache{
        // The parameter defaults apply only when a caller omits them; both callers in this object
        // pass values from the frame or the request.
        return BeRawDataPktCache().also {
            it.pktListMapId = pktCacheId
            it.datetime = datetime
            it.dataType = dataType
            it.pktAckFreq = pktAckFreq
            it.pktStartNum = pktStartNum
            it.curAckSn = 0
            it.curAckTime = 0L
            it.curAckCount = 0
            it.checkedPktNum = 0
            it.pktList.clear()
        }
    }

    /**
     * 建立原始数据报文包缓存队列ID，等于设备本地时间戳13位+数据类型2位
     * @param   datetime        数据的起始日期时间（毫秒数）
     */
    fun buildPktCacheId(dataType: Int, datetime: Long): Long{
        // The type is placed above the 13 decimal digits of a millisecond timestamp, so the same
        // start time with different types gives different ids. Example: type 6 and datetime
        // 1,700,000,000,000 give 60,000,000,000,000 + 1,700,000,000,000 = 61,700,000,000,000. The
        // sum is computed as a Double before toLong.
        return (dataType * 10.0.pow(13) + datetime).toLong()
    }

    /**
     * 请求开始原始数据报文传输（0xCC 0x21）
     * @param   datetime        数据的起始日期时间（毫秒数）
     * @param   dataType        数据类型
     * @param   lastMeasureId   测量ID
     * @param   pktAckFreq      数据包ack频率，多少包回复一个ack
     * @param   pktStartNum     起始数据包号
     */
    fun sendStartPkt(dataType: Int, datetime: Long, lastMeasureId: Long, pktAckFreq: Int, pktStartNum: Int){
        // The parameter shadows the field, hence this.; the stored ID is passed to PPI processing
        // when a type 6 transfer ends, and the next start request overwrites it.
        this.lastMeasureId = lastMeasureId
        // Start frame layout: 0xCC 0x21, the encoded time, a one-byte type, a one-byte ack
        // frequency, a two-byte start number, then four 0xFF bytes.
        val strHex = ByteUtil.concatAll(byteArrayOf(0xCC.toByte(), 0x21), AizoComUtil.getTimeByte(datetime), dataType.toByteBig(1), pktAckFreq.toByteBig(1), pktStartNum.toByteBig(2), byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()))
        BtHelper.requestHex(strHex, "")
        //如果原来有包序号，清空原来的序号包（此方法重置报文队列Map）
        val pktCacheId = buildPktCacheId(dataType, datetime)
        // Any earlier cache for the same type and time is emptied and replaced. The new cache uses
        // the pktAckFreq and pktStartNum arguments, and the first incoming packet does not
        // overwrite them because the id then already exists.
        if(getRawDataPktCacheMap().containsKey(pktCacheId)){
            clearPktCache(pktCacheId)
        }
        getRawDataPktCacheMap()[pktCacheId] = createPktCache(pktCacheId, datetime, dataType, pktAckFreq, pktStartNum)
    }

    /**
     * ACK回复（0xCC 0x23）
     * @param   datetime      数据的结束或起始日期时间（毫秒数）
     * @param   dataType        数据类型
     * @param   ackPktNum     回复的ack报文序号
     */
    fun sendAckPkt(dataType: Int, datetime: Long, ackPktNum: Int){
        // ACK frame layout: 0xCC 0x23, the time, a one-byte type and a two-byte number.
        // receiveRawDataPkt passes the first missing number, so the value names the next frame
        // expected.
        val strHex = ByteUtil.concatAll(byteArrayOf(0xCC.toByte(), 0x23), AizoComUtil.getTimeByte(datetime), dataType.toByteBig(1), ackPktNum.toByteBig(2))
        BtHelper.requestHex(strHex, "")
    }

    /**
     * 请求原始数据传输完成（0xCC 0x25）
     * @param   datetime     原始数据缓存队列传输结束的日期时间（毫秒数）
     * @param   dataType        数据类型
     * @param   result           结果：1-成功接收完成，2-失败
     */
    fun sendEndPktResult(dataType: Int, datetime: Long, lastPktNum: Int, result: Int){
        // End-result frame layout: 0xCC 0x25, the time, the type, a two-byte last packet number
        // and a one-byte result. Here, 1 follows a complete merge, and 2 follows a missing cache
        // or a missing packet.
        val strHex = ByteUtil.concatAll(byteArrayOf(0xCC.toByte(), 0x25), AizoComUtil.getTimeByte(datetime), dataType.toByteBig(1), lastPktNum.toByteBig(2), result.toByteBig(1))
        BtHelper.requestHex(strHex, "")
    }

    /**
     * 实时分段原始数据传输结束
     */
    suspend fun receiveRawDataEndPkt(bytes: ByteArray): Long{
        "收到原始数据传输结束通知报文".logBx("receiveRawDataEndPkt")
        if (bytes.size < 13) //数据合法包最小长度=2字节包头+6字节时间+1字节数据类型+2字节最后一包序号+2字节CheckSum=13
            return 0L

        val bytes2 = split(bytes, intArrayOf(2, 6, 1, 2, 2))
        if (BeDataReceive.isAllZero(bytes2[1])){
            "报文时间为全0x00或0xFF，停止处理.".logBx()
            return 0L
        }
        if(!TimeUtil.checkDataTime(bytes2[1])){
            "报文时间无效，停止处理.".logBx()
            return 0L
        }

        val dataTime = AizoComUtil.getTimeLong(bytes2[1])  //数据时间
        val dataType = bytes2[2].toIntBig()
        val lastPktNum = bytes2[3].toIntBig()
        // A checksum of all zero bytes is read as 0; the value is only logged and is never
        // compared with the merged data.
        val checkSum = if(BeDataReceive.isAllZero(bytes2[4])) 0 else bytes2[4].toIntBig()

        val pktCacheId = buildPktCacheId(dataType, dataTime)
        logBx("原始报文缓存队列号=${pktCacheId}, 数据类型=${dataType}, 最后一个报文序号=${lastPktNum}, CheckSum=${checkSum}")

        val pktCache = getPktCache(pktCacheId)
        if(pktCache == null) {
            // With no matching cache, the device gets failure 2 with packet number 0.
            sendEndPktResult(dataType, dataTime, 0, 2)
            logBx("无对应的报文缓存队列，原始报文缓存队列号=${pktCacheId}, 数据类型=${dataType}")
            return 0L
        }
        logBx("原始报文缓存队列号=${pktCacheId}, 数据类型=${dataType}, 报文数量=${pktCache.pktList.size}, 最后一包序号=${lastPktNum}")

        // The scan returns lastPktNum + 1 only when every number from the checked point through
        // lastPktNum is stored; a smaller result means a gap. Example: start 1, last 4, frames 1,
        // 2 and 4 stored give 3, so failure 2 is sent and the cache is kept. With lastPktNum 0 the
        // scan returns at least 1, so the check passes.
        if (findFirstMissingPktSn(pktCache, lastPktNum) <= lastPktNum) {
            sendEndPktResult(dataType, dataTime, lastPktNum, 2)
            logBx("报文缺失，原始报文缓存队列号=${pktCacheId}, 数据类型=${dataType}, 最后一包序号=${lastPktNum}")
            return 0L
        }

        var rawDataBytes: ByteArray? = null
        // An empty packet map still reports success, with packet number 0, and leaves rawDataBytes
        // null for the parser.
        if (pktCache.pktList.isNotEmpty()) {
            //合并数据包
            rawDataBytes = mergePktList(mapToPktList(pktCache.pktList))
            logBx("原始数据块合并成功：原始报文缓存队列号=${pktCacheId}, 数据类型=${dataType}, 数据块总字节数=${rawDataBytes?.size}")
            sendEndPktResult(dataType, dataTime, lastPktNum, 1)
        } else{
            sendEndPktResult(dataType, dataTime, 0, 1)
        }

        //处理原始数据
        when(dataType){
            // Only types 1, 6 and 8 are parsed; the bytes of any other type are acknowledged and
            // then discarded when the cache is cleared.
            1 -> {  //处理日常健康数据
                logBx("解析v3日常健康数据：数据块总字节数=${rawDataBytes?.size}")
                BeHealthDataParser.processDailyHealthData(dataTime, rawDataBytes)
                // await suspends this function until the main-thread notification finishes, so the
                // cache is cleared only afterwards.
                runMain { ServiceSdkCommandV2.sendHealthDataEnd(dataTime.cleanDay()) }.await()
            }
            6 -> {  //PPI原始数据解析
                logBx("解析PPI原始数据：数据块总字节数=${rawDataBytes?.size}")
                BePpiDataUtil.handlePpiData_Mood(dataType, rawDataBytes, lastMeasureId)
            }
            8 -> {  //紫外线数据解析
                BeUvDataParser.processUvData(rawDataBytes)
            }
        }

        // The cache is removed only on this path; the early returns above leave it in the map.
        clearPktCache(pktCacheId)

        return 1
    }

    /**
     * 将数据包放入对应的缓存队列中
     * @param   pktCacheList        原始数据包缓存队列
     * @param   curPktNum           当前报文序号
     * @param   pktBytes            原始报文byte数组
     */
    fun putPktData(pktCacheList: BeRawDataPktCache, curPktNum: Int, pktBytes: ByteArray){
        // The map is keyed by sequence number, so a duplicate number replaces the earlier frame.
        pktCacheList.pktList[curPktNum] = pktBytes
    }

    /**
     * 检查数据包队列是否连续，并且是否符合双方的约定
     * @param   pktCacheList        原始数据包缓存队列
     * @param   maxPktSn            原始数据包中最大包序号
     * @return  返回第一个缺失的数据包序号
     */
    fun findFirstMissingPktSn(pktCacheList: BeRawDataPktCache, maxPktSn: Int): Int{
        //当前Ack包序号应是将包之间的包序号都确认后再回复的
        var startPktNum = if(pktCacheList.checkedPktNum > 0) pktCacheList.checkedPktNum+1 else pktCacheList.pktStartNum
        // Scanning starts after checkedPktNum once any number has been confirmed, and at
        // pktStartNum otherwise, so each call walks only new numbers. Example: start 1,
        // checkedPktNum 2, frames 1 to 5 stored, max 5: numbers 3, 4 and 5 are checked,
        // checkedPktNum becomes 5 and 6 is returned. The loop stops at the first absent number.
        while(startPktNum <= maxPktSn){  //直到没有数据再结束
            val bytes = pktCacheList.pktList[startPktNum] ?: break //遇到Map中没有Key返回
            pktCacheList.checkedPktNum = startPktNum  //检查过的数据包序号
            startPktNum ++
        }

        return startPktNum
    }

    /**
     * 将数据包集合合并为标准的原始数据包
     * @param   pktList     数据包集合ArrayList
     */
    fun mergePktList(pktList: List<ByteArray>): ByteArray{
        logBx("原始数据块合并：原始报文数=${pktList.size}")
        // Payloads are written in the list's order, so callers must pass frames already sorted by
        // sequence number, as mapToPktList does.
        val arrayStream = ByteArrayOutputStream()
        for(i in pktList.indices){
            val pktData = getPktPayload(pktList[i])
            if (pktData != null && pktData.isNotEmpty()) {
                arrayStream.write(pktData)  //加入输出流
            }
            logBx("原始数据块合并：第${i}个原始报文数据字节数=${readPktDataLength(pktList[i])}")
        }
        return arrayStream.toByteArray()
    }

    /**
     * 从原始数据包中读出原始有效数据
     */
    fun getPktPayload(pktBytes: ByteArray?): ByteArray?{
        if(pktBytes != null && pktBytes.size >= 16){
            // The declared length is capped by the bytes present. A 20-byte frame declaring 10
            // yields 4 bytes, while a declared 0 or a bare 16-byte frame yields null and adds
            // nothing to the merge.
            val pktDataLength = readPktDataLength(pktBytes).coerceAtMost(pktBytes.size - 16) //有效数据字长
            if(pktDataLength <= 0){  //没有有效数据，返回
                return null
            }
            val pktData = ByteArray(pktDataLength)  //构造有效数据长度的数组
            System.arraycopy(pktBytes, 16, pktData, 0, pktData.size)  //复制有效数据到新数组
            return pktData
        } else {
            return null
        }
    }

    /**
     * 将Map按照Key的顺序组合成list
     * */
    fun mapToPktList(hashMap: ConcurrentHashMap<Int, ByteArray>): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        // Keys are walked from 1 up to the largest, which gives ascending order whatever the map's
        // iteration order. Absent numbers are skipped, and keys below 1 are never included.
        // Example: keys 1, 2 and 4 give three arrays in that order; an empty map gives max 0 and
        // an empty list.
        val maxPktNum = hashMap.keys.maxOrNull() ?: 0
        logBx("Map转MutableList，Map size=${hashMap.size}, Max key=${maxPktNum}")
        for(index in 1..maxPktNum){
            val bytes = hashMap[index] ?: continue
            result.add(bytes)
        }
        return result
    }

}
