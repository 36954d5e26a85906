package telviBex

/**
 * 主动测量指令, the same frame as ServiceSdkCommandV2.runInstantMeasurement: 31 51 type op,
 * op 1 开始 / 2 停止. The ring answers 71 51 type result, result 1 = OK.
 */
object CommandCodes {

    private const val START: Byte = 0x01
    private const val STOP: Byte = 0x02

    private fun instant(type: Byte, op: Byte): ByteArray = byteArrayOf(0x31, 0x51, type, op)

    /** ECG: the start frame carries the wearing type after the operation. */
    fun measure(type: Byte, wearType: Byte): ByteArray = instant(type, START) + wearType

    fun stop(type: Byte): ByteArray = instant(type, STOP)

    fun startMeasure(type: Byte): ByteArray = instant(type, START)

    /** Ending a measurement makes the ring report its result. */
    fun readResult(type: Byte): ByteArray = stop(type)

    object GluCommands {
        fun startCommand(type: Byte): ByteArray = instant(type, START)

        fun stopCommand(type: Byte): ByteArray = instant(type, STOP)
    }
}
