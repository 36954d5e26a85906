/*
 * Routes SDK log text to Logcat, to an optional LogListener and, when debug and saveLogFile are
 * both on, to a text file. The private info(tag, str) looks up the calling frame and queues a
 * timestamped line in an unbounded channel. It then either hands the text to the listener or
 * prints it to Logcat, split into chunks of logLineMaxLength. A job started by checkJob drains
 * that channel and appends each line to the file, and toggling either flag starts or cancels that
 * job.
 */
package com.obdevex.ringsdk.util

import android.os.Build
import android.util.Log
import com.obdevex.aizo.ble.base.BleConfig
import com.obdevex.aizo.ble.callback.LogListener
import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.AizoLog
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ble.util.TimeUtil
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.util.Locale
import java.util.logging.Logger
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

object EiotLog {

    /**
     * Coroutine that drains channel into the file; checkJob keeps it only while debug and
     * saveLogFile are both true.
     */
    private var writeJob: Job? = null
    private const val BLE_TAG = "bluetooth_data"
    private const val LIB_TAG = "eiot_server_lib"

    var debug: Boolean = true
        set(value) {
            // Returns early on an unchanged value, so checkJob runs only when a flag really flips.
            if (field == value) {
                return
            }
            field = value
            checkJob()
        }
    var saveLogFile: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            checkJob()
        }
    private var logLineMaxLength = 2000
    var logListener: LogListener? = null

    /**
     * Unlimited capacity, so trySendBlocking in writeSdLog enqueues without waiting for the file
     * writer.
     */
    internal val channel: Channel<String> by lazy { Channel<String>(Channel.UNLIMITED) }
    private val aLifeScope: ALifeScope by lazy { ALifeScope() }


    @JvmStatic
    fun b(str: String) {
        if (debug) info(BLE_TAG, str)
    }

    init {
        // With the defaults (debug on, file saving off) this only clears writeJob; the writer
        // starts once saveLogFile is set.
        checkJob()
    }

    @JvmStatic
    fun setLogLineMaxLength(maxLength: Int) {
        // With zero, any non-empty line from a found caller frame makes the chunk arithmetic in
        // info(tag, str) throw, which that method catches and reports through e.
        logLineMaxLength = maxLength
    }

    private fun checkJob() {
        if (debug && saveLogFile) {
            val job = writeJob
            if (job != null && job.isActive) return
            // drain queued log lines into the log file on an IO worker
            writeJob = aLifeScope.launch {
                val await = Ktx.runIo {
                    for (data in channel) {
                        if (data.isNullOrEmpty()) continue
                        realWriteFile(data)
                    }
                }
                await.await()
            }
        } else {
            writeJob?.cancel()
            writeJob = null
        }
    }

    @JvmStatic
    fun e(e: Throwable?) {
        // Prints the trace to standard error and also sends its full text through e(String), so it
        // reaches Logcat under LIB_TAG.
        if (debug && e != null && (e !is List<*> || e.isNotEmpty())) {
            e.printStackTrace()
            this.e(getStackTraceInfo(e))
        }
    }

    private fun getFunctionName(): String {
        // Takes the first frame that is not native and not from Thread, Logger, AizoLog, EiotLog
        // or any class whose lowercased name contains logext or iawaitext, and formats it with the
        // current thread name.
        val sts = Thread.currentThread().stackTrace ?: return ""
        for (st in sts) {
            if (st.isNativeMethod) {
                continue
            }
            if (st.className == Thread::class.java.name) {
                continue
            }
            if (st.className == Logger::class.java.name) {
                continue
            }
            if (st.className == AizoLog::class.java.name) {
                continue
            }
            if (st.className == EiotLog::class.java.name) {
                continue
            }

            if (st.className.lowercase(Locale.getDefault()).contains("logext")) {
                continue
            }
            if (st.className.lowercase(Locale.getDefault()).contains("iawaitext")) {
                continue
            }

            var name: String = Thread.currentThread().name
            // Names over 12 characters keep five on each side: DefaultDispatcher-worker-1 becomes
            // Defau...ker-1.
            if (name.length > 12) {
                name = name.substring(0, 5) + "..." + name.substring(name.length - 5)
            }
            return "[ " + name + ": (" + st.fileName + ":" + st.lineNumber + ") " + st.methodName + " ]"
        }
        return ""
    }

    private fun getFunctionName2() {
        // Dumps every frame between two divider lines through outInfo; unlike getFunctionName it
        // does not skip EiotLog or Logger frames.
        val sts = Thread.currentThread().stackTrace ?: return // 堆栈跟踪  堆栈 = stack
        outInfo("------------------------")
        for (st in sts) { // st = stack trace
            if (st.isNativeMethod) continue
            if (st.className == Thread::class.java.name) continue
            if (st.className == AizoLog::class.java.name) continue

            outInfo(
                "[ " + Thread.currentThread()
                    .name + ": (" + st.fileName + ":" + st.lineNumber + ") " + st.methodName + " ]"
            )
        }
        outInfo("------------------------")
    }


    //获取详细的异常信息
    private fun getStackTraceInfo(throwable: Throwable): String {
        val sw: Writer = StringWriter()
        var pw: PrintWriter? = null
        try {
            // If printing the trace fails, a fixed message is returned instead of partial text.
            pw = PrintWriter(sw)
            //将出错的栈信息输出到PrintWriter
            throwable.printStackTrace(pw)
        } catch (ex: Throwable) {
            return "get throwable info error!"
        } finally {
            pw?.close()
        }
        return sw.toString()
    }

    @JvmStatic
    fun i(data: Any?) {
        // Null and empty Lists both log as the text null; anything else logs its toString through
        // i(String).
        if (debug) i(
            if (data == null || (data is List<*> && data!!.isEmpty())) {
                "null"
            } else data.toString()
        )
    }

    @JvmStatic
    fun info(str: String) {
        if (debug) {
            // Public info prints the whole call stack before the message, so it is far noisier
            // than i.
            getFunctionName2()
            i(str)
        }
    }


    private fun outInfo(str: String) {
        Log.i(LIB_TAG, "$str")

        val listener = logListener
        if (listener == null || (listener is List<*> && listener!!.isEmpty())) {
            return
        }
        listener!!.log(str)
    }

    internal fun realWriteFile(data: String) {
        try {
            val file =
                File(BleConfig.logcatPath + File.separator + TimeUtil.getTime3(System.currentTimeMillis()) + ".txt")
            if (file.parentFile == null || !file.parentFile.exists()) {
                file.parentFile?.mkdirs() // skip failed
            }
            // Text is encoded as GBK; any failure here is swallowed, so a lost line leaves no
            // trace.
            file.appendText(data + "\n", charset("GBK"))
        } catch (_: Throwable) {
        }
    }

    private fun writeSdLog(tag: String?, logstr: String?) {
        if (debug) {
            if (tag.isNullOrEmpty()) return
            if (logstr.isNullOrEmpty()) return
            try {
                // Queued format: timestamp from TimeUtil.getTime1, a slash, the tag, a colon and
                // space, then the text.
                channel.trySendBlocking(TimeUtil.getTime1(System.currentTimeMillis()) + "/" + tag + ": " + logstr)
            } catch (_: Throwable) {
            }
        }
    }

    val isMi8: Boolean
        get() = if (debug) {
            Build.MODEL == "MI 8 UD"
        } else false

    @JvmStatic
    private fun info(tagStr: String, str: String) {
        if (debug) {
            val methodName = getFunctionName()
            if (saveLogFile) {
                try {
                    // The file copy is queued before the listener check, so it is kept even when a
                    // listener takes the line; the frame prefix is joined to the text with no
                    // separator.
                    writeSdLog(tagStr, methodName + str)

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            val listener = logListener
            // A listener replaces Logcat output entirely and receives the text without the frame
            // prefix.
            if (listener != null && (listener !is List<*> || !listener!!.isEmpty())) {
                listener!!.log(str)
                return
            }
            try {
                val logLineMaxLength = logLineMaxLength
                val length = str.length
                if (methodName.isEmpty()) {
                    Log.i(tagStr, str)
                } else if (length <= logLineMaxLength) {
                    Log.i(tagStr, methodName + " - " + str)
                } else {
                    // Integer quotient plus one for a remainder: length 4500 with limit 2000 gives
                    // 2 + 1 = 3 chunks, [0,2000), [2000,4000) and [4000,4500). This branch needs
                    // length above the limit, so there are at least two chunks and both the first
                    // and last branches below run.
                    val lineNum =
                        ceil((length / logLineMaxLength).toDouble()).toInt() + if (length % logLineMaxLength == 0) 0 else 1
                    Log.i(tagStr, methodName + "length=" + length)
                    Log.i(tagStr, methodName + "lineNum=" + lineNum)
                    for (lineIndex in 0 until lineNum) {
                        if (lineIndex == 0) {
                            Log.i(tagStr, methodName + " -start- ")
                            Log.i(
                                tagStr, methodName + str.substring(
                                    0, logLineMaxLength
                                )
                            )
                        } else if (lineIndex > 0 && lineIndex < lineNum - 1) {
                            Log.i(
                                tagStr, methodName + str.substring(
                                    logLineMaxLength
                                            * lineIndex, logLineMaxLength * (lineIndex + 1)
                                )
                            )
                        } else if (lineIndex == lineNum - 1) {
                            Log.i(
                                tagStr, methodName + str.substring(
                                    logLineMaxLength * lineIndex, length
                                )
                            )
                            Log.i(tagStr, methodName + " -end- ")
                        }
                    }
                }
            } catch (e: Throwable) {
                this.e(e)
            }
        }
    }


    @JvmStatic
    fun e(str: String?) {
        if (debug) {
            // Errors skip the listener, the file and the frame lookup, going straight to Logcat.
            Log.e(LIB_TAG, str ?: "null")
        }
    }

    @JvmStatic
    fun i(str: String) {
        if (debug) {
            info(LIB_TAG, str)
        }
    }

}
