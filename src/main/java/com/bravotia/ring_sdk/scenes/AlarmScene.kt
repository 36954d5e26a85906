/*
 * Routes alarm method calls from the Flutter channel to the adapter. Each recognized method reads
 * its arguments and then enqueues one job on the shared SerialQueue. That job forwards the
 * adapter's success value, or an ALARM_ERR FlutterError carrying the exception message, through
 * respond. Missing or malformed arguments fall back to defaults instead of being rejected, and
 * unknown method names answer notImplemented.
 */
package com.bravotia.ring_sdk.scenes

import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.SerialQueue
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 闹钟场景处理器
 *
 * 处理闹钟相关操作：
 * - getAlarms（获取所有闹钟）
 * - setAlarm（设置闹钟）
 * - deleteAlarm（删除闹钟）
 * - enableAlarm（启用/禁用闹钟）
 *
 * 所有操作均通过 SerialQueue 串行执行。
 *
 * 均使用 10 秒超时。
 */
class AlarmScene(private val adapter: RingSDKAdapter) {

    companion object {
        /**
         * Tag used by every log line of this handler, so its output can be filtered by this
         * string.
         */
        private const val TAG = "RingSDK.AlarmScene"
    }

    /**
     * 处理闹钟相关方法调用
     *
     * @param call MethodChannel 调用参数
     * @param result MethodChannel 回调
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {
            "getAlarms" -> {
                // The job receives respond instead of result, and both success and failure go
                // through it, while result itself is handed to the queue. 10_000L is in
                // milliseconds, matching the 10-second timeout in the class doc.
                SerialQueue.shared.enqueue(10_000L, "getAlarms", result = result) { respond ->
                    adapter.getAlarms { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("ALARM_ERR", it.message)) }
                    }

                }
            }

            "setAlarm" -> {
                // Arguments that are not a map become an empty map, which is still sent to the
                // adapter rather than rejected.
                val args = call.arguments as? Map<String, Any> ?: emptyMap()
                SerialQueue.shared.enqueue(10_000L, "setAlarm", result = result) { respond ->
                    adapter.setAlarm(args) { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("ALARM_ERR", it.message)) }
                    }
                }
            }

            "deleteAlarm" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                // A missing or non-numeric index defaults to 0, and a fractional one is truncated
                // by toInt, so 2.7 becomes 2.
                val index = (args["index"] as? Number)?.toInt() ?: 0
                SerialQueue.shared.enqueue(10_000L, "deleteAlarm", result = result) { respond ->
                    adapter.deleteAlarm(index) { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("ALARM_ERR", it.message)) }
                    }
                }
            }

            "enableAlarm" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                val index = (args["index"] as? Number)?.toInt() ?: 0
                // A missing or non-Boolean enabled value means enable, not disable.
                val enabled = (args["enabled"] as? Boolean) ?: true
                SerialQueue.shared.enqueue(10_000L, "enableAlarm", result = result) { respond ->
                    adapter.enableAlarm(index, enabled) { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("ALARM_ERR", it.message)) }
                    }
                }
            }

            else -> result.notImplemented()
        }
    }
}
