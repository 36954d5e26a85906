/*
 * Builds a complete Ogg Opus stream in memory from already-encoded Opus packets. It writes an
 * OpusHead page flagged as beginning of stream, then an OpusTags page, then one page per packet,
 * then an empty end-of-stream page. Each page is built the same way: buildSegmentTable, then
 * createPageHeader with a zero checksum, then the packets are appended. OggCrcUtil then checksums
 * the whole page and writes the result at offset 22 before the page goes to the stream. Page
 * numbers and granule positions are local to createOggFileWithCRC, so each call starts again from
 * zero.
 */
package com.obdevex.ringsdk.util.opusogg

import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.ext.toByteArrayLittleEndian
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Opus 数据封装为 OGG 文件工具类
 */
object OpusOggFileEncapUtil {

    private val TAG = OpusOggFileEncapUtil::class.java.name
    /**
     * Serial number stamped on every page, so all pages belong to one logical stream.
     */
    private val BITSTREAM_SERIAL_NUMBER = 0 // 流序列号
    private var granulePos = 0L // 粒度位置
    private var sequenceNum = 0 // 页序列号
    private val EncoderVerdorStr = "EIOT Opus Encoder"

    /**
     * OGG 页面数据结构
     */
    data class OggPage(
        val headerType: Byte,           // 页类型标志 (0x00=普通, 0x02=BOS, 0x04=EOS)
        val granulePosition: Long,      // 粒度位置
        val bitstreamSerialNumber: Int, // 流序列号
        val pageSequenceNumber: Int,    // 页序列号
        val checksum: Int,             // CRC32 校验和
        val segmentTable: ByteArray,   // segment table
        val packetData: List<ByteArray> // 数据包列表
    )

    /**
     * 将 Opus 数据包封装为 OGG 文件格式（带CRC校验）
     *
     * @param opusPackets Opus 编码数据包列表
     * @param sampleRate 音频采样率
     * @param frameDuration 帧时长 (ms)
     * @param channelCount 声道数
     * @return 完整的 OGG 文件字节数组
     */
    fun createOggFileWithCRC(opusPackets: List<ByteArray>, sampleRate: Int, frameDuration: Int, channelCount: Int): ByteArray {
        /**
         * Any exception is printed and an empty array is returned instead of being thrown, so
         * callers must check for a zero length.
         */
        return try {
            val outputStream = ByteArrayOutputStream()
            val dos = DataOutputStream(outputStream)

            // ByteArrayOutputStream keeps its buffer after close, so toByteArray inside use still
            // returns the written pages.
            outputStream.use {
                // 1. 创建并写入标识头页面 (OpusHead)
                val identificationHeader = createIdentificationHeader(sampleRate, channelCount)

                // Header type 0x02 marks beginning of stream; header pages carry granule position
                // 0, and pages 0 and 1 are taken by the two headers.
                writeOggPageWithCrcNew(dos, listOf(identificationHeader), 0L, 0, 0x02.toByte())

                // 2. 创建并写入注释头页面 (OpusTags)
                val commentHeader = createCommentHeader()
                writeOggPageWithCrcNew(dos, listOf(commentHeader), 0L, 1)

                // 3. 写入音频数据页面
                var currentGranulePos = 0L
                var pageSeq = 2

                // 每帧的 PCM 样本数
                // Ogg Opus counts granule positions at 48 kHz, whatever the input sample rate.
                val samplesPerFrame = 48000 * frameDuration / 1000

                // Granule position is the running sample count at the end of each page. With
                // frameDuration 20, samplesPerFrame is 960, so after three packets it is 2880. The
                // end-of-stream page repeats the final value and has no segments.
                for (opusPacket in opusPackets) {
                    currentGranulePos += samplesPerFrame.toLong()
                    writeOggPageWithCrcNew(dos, listOf(opusPacket), currentGranulePos, pageSeq)
                    pageSeq++
                }

                // 4. 写入流结束页面
                writeOggPageWithCrcNew(dos, emptyList(), currentGranulePos, pageSeq, 0x04.toByte())
                println( "OGG 文件封装完成，字节数=${outputStream.size()}, " +
                        "总帧数: ${opusPackets.size}, 总时长: ${opusPackets.size * frameDuration}ms")
                outputStream.toByteArray()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ByteArray(0)
        }
    }

    /**
     * 创建 OpusHead 标识头
     */
    private fun createIdentificationHeader(sampleRate: Int, channelCount: Int): ByteArray {
        // Allocates 19 bytes, which is 8+1+1+2+4+2+1, the exact sum of the fields written below.
        val buffer = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)

        buffer.put("OpusHead".toByteArray())    // Magic signature (8 bytes)
        buffer.put(1.toByte())                  // Version (1 byte)
        buffer.put(channelCount.toByte())       // Channel count (1 byte)
        buffer.putShort(3200.toShort())         // Pre-skip (2 bytes)
        buffer.putInt(sampleRate)               // Input sample rate (4 bytes)
        buffer.putShort(0.toShort())            // Output gain (2 bytes)
        // Mapping family 0 means no channel mapping table follows, so the header ends here.
        buffer.put(0.toByte())                  // Channel mapping family (1 byte)

        return buffer.array()
    }

    /**
     * 创建 OpusTags 注释头
     */
    private fun createCommentHeader(): ByteArray {
        val vendorString = EncoderVerdorStr.toByteArray(Charsets.UTF_8)
        // The vendor string is 17 UTF-8 bytes, so the buffer is 8+4+17+4 = 33 bytes.
        val buffer = ByteBuffer.allocate(8 + 4 + vendorString.size + 4)
            .order(ByteOrder.LITTLE_ENDIAN)

        buffer.put("OpusTags".toByteArray())          // Magic signature (8 bytes)
        buffer.putInt(vendorString.size)              // Vendor string length (4 bytes)
        buffer.put(vendorString)                      // Vendor string
        buffer.putInt(0)                              // User comment list length (0)

        return buffer.array()
    }

    /**
     * 构建 segment table
     */
    private fun buildSegmentTable(packets: List<ByteArray>): ByteArray {
        // Uses Ogg lacing: a 600-byte packet becomes 255, 255, 90. A segment shorter than 255 ends
        // its packet.
        val segmentTable = mutableListOf<Byte>()
        for (packet in packets) {
            var remainingLength = packet.size
            while (remainingLength > 0) {
                val segmentSize = minOf(remainingLength, 255)
                segmentTable.add(segmentSize.toByte())
                remainingLength -= segmentSize
            }
            // Sizes that are a multiple of 255, including 0, need a trailing 0 segment to end the
            // packet: 510 gives 255, 255, 0, and an empty packet gives a single 0.
            if (packet.size % 255 == 0) {
                segmentTable.add(0.toByte())
            }
        }
        return segmentTable.toByteArray()
    }

    /**
     * 计算 CRC32 校验和
     */
    private fun calculatePageCRC(
        headerType: Byte,
        granulePosition: Long,
        pageSequenceNumber: Int,
        bitstreamSerialNumber: Int,
        segmentTable: ByteArray,
        packets: List<ByteArray>
    ): Int {
        // Checksums a header built with a zero checksum, followed by the packets, using
        // java.util.zip.CRC32.
        val headerData = createPageHeader(headerType, granulePosition, pageSequenceNumber, bitstreamSerialNumber, 0, segmentTable)
        val crc = CRC32()
        crc.update(headerData)
        for (packet in packets) {
            crc.update(packet)
        }
        return crc.value.toInt()
    }


    /**
     * 拼接页面数据并写入 OGG CRC 校验和
     */
    private  fun calculatePageCrcNew(
        headerType: Byte,
        granulePosition: Long,
        pageSequenceNumber: Int,
        bitstreamSerialNumber: Int,
        segmentTable: ByteArray,
        packets: List<ByteArray>
    ): ByteArray {
        // The checksum argument is 0, so the slot is already zero and the page has its final
        // layout before the CRC is filled in.
        val headerData = createPageHeader(headerType, granulePosition, pageSequenceNumber, bitstreamSerialNumber, 0, segmentTable)

        //拼接header部分数据
        var toatalBuffer = ByteUtil.concatAll(headerData)
        for (packet in packets) {
            toatalBuffer = ByteUtil.concatAll(toatalBuffer , packet)
        }
        // 0x16 is 22, the sum of the capture pattern, version, type, granule, serial and sequence
        // fields (4+1+1+8+4+4), which is where the checksum starts.
        return  OggCrcUtil.updateOggCRC2(toatalBuffer , 0x16)

    }


    /**
     * 写入 OGG 页面
     */
    private fun writeOggPageWithCRC(
        dos: DataOutputStream,
        packets: List<ByteArray>,
        granulePosition: Long,
        pageSequenceNumber: Int,
        headerType: Byte = 0
    ) {
        val segmentTable = buildSegmentTable(packets)
        // The checksum must be computed before the final header, because the header is rebuilt
        // with it embedded.
        val crc32 = calculatePageCRC(headerType, granulePosition, pageSequenceNumber, BITSTREAM_SERIAL_NUMBER, segmentTable , packets)
        val header = createPageHeader(headerType, granulePosition, pageSequenceNumber, BITSTREAM_SERIAL_NUMBER, crc32, segmentTable)
        dos.write(header)
        for (packet in packets) {
            dos.write(packet)
        }
    }


    /**
     * 写入 OGG 页面
     */
    private fun writeOggPageWithCrcNew(
        dos: DataOutputStream,
        packets: List<ByteArray>,
        granulePosition: Long,
        pageSequenceNumber: Int,
        headerType: Byte = 0
    ) {
        val segmentTable = buildSegmentTable(packets)
        val totalPageData = calculatePageCrcNew(headerType, granulePosition, pageSequenceNumber, BITSTREAM_SERIAL_NUMBER, segmentTable , packets)
        // The full page, made of the header with its checksum, the segment table and the payload,
        // is written in one call.
        dos.write(totalPageData)
    }

    /**
     * 创建 OGG 页面头
     */
    private fun createPageHeader(
        headerType: Byte,
        granulePosition: Long,
        pageSequenceNumber: Int,
        bitstreamSerialNumber: Int,
        checksum: Int,
        segmentTable: ByteArray
    ): ByteArray {
        // 27 fixed bytes plus one lacing byte per segment; the empty end-of-stream page is exactly
        // 27 bytes.
        val headerSize = 27 + segmentTable.size
        val header = ByteArray(headerSize)
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)

        buffer.put("OggS".toByteArray())
        buffer.put(0)
        buffer.put(headerType)
        buffer.putLong(granulePosition)
        buffer.putInt(bitstreamSerialNumber)
        buffer.putInt(pageSequenceNumber)
        // Placed at offset 22, right after the page sequence number.
        buffer.put(checksum.toByteArrayLittleEndian())
        // The segment count is written as a single byte.
        buffer.put(segmentTable.size.toByte())
        buffer.put(segmentTable)

        return header
    }
}
