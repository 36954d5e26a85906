/*
 * Performs one length-framed JSON exchange over a TCP socket on the IO dispatcher and decodes the
 * final reply into T. Requests go out with a four-byte length prefix, and replies are read with
 * readUTF's two-byte prefix. An AUTH_0011 error starts an in-band token refresh. The refreshed
 * token is saved to LocalSave and patched into the request, which is resent on the same connection
 * before reading resumes.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.ext.logBx
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Both refs carry state that the caller can see. requestJsonString is rewritten in place with the
 * refreshed token, and refreshTokenFlag records whether a refresh is pending.
 */
suspend inline fun <reified T> socketRequest(
    server: String, port: Int,
    requestJsonString: Ref.ObjectRef<String>,
    refreshTokenFlag: Ref.BooleanRef
): T? = withContext(Dispatchers.IO) {
suspendCancellableCoroutine<T?> { cont ->
    var socket: Socket? = null
    try {
        socket = Socket(server, port)
        // Closing the socket on cancellation unblocks a pending read, for example when the
        // caller's withTimeoutOrNull expires.
        cont.invokeOnCancellation { socket?.close() }
        // Any readUTF that waits over ten seconds throws SocketTimeoutException, which ends the
        // exchange through the catch block.
        socket.soTimeout = 10000
        socket.keepAlive = true
        logBx("socket connect success")

        socket.use {
            DataOutputStream(socket.getOutputStream()).use { dos ->
                DataInputStream(socket.getInputStream()).use { dis ->
                    val requestBytes = requestJsonString.element.toByteArray(Charsets.UTF_8)
                    // A 120-byte request goes out as the big-endian int 0x00000078 followed by the
                    // 120 UTF-8 bytes.
                    dos.writeInt(requestBytes.size)
                    dos.write(requestBytes)
                    dos.flush()
                    logBx("向服务器写完了数据")

                    var responseResult: T? = null
                    var continueLoop = true

                    while (continueLoop) {
                        logBx("read data")
                        // readUTF expects a two-byte unsigned length followed by modified UTF-8,
                        // so one reply frame holds at most 65535 encoded bytes.
                        val str = dis.readUTF()
                        logBx("response $str")

                        // Empty frames are skipped while the loop waits for the next one.
                        if (str.isEmpty()) {
                            continue
                        }

                        val response = JsonParser().parse(str)

                        if (response.isJsonObject) {
                            // getAsJsonObject returns null when status is absent and throws when
                            // it is not an object; both cases count as no status.
                            val statusObject = try {
                                response.asJsonObject.getAsJsonObject("status")
                            } catch (e: Exception) {
                                null
                            }
                            val refreshTokenElement = response.asJsonObject.get("token")
                            val refreshToken = refreshTokenElement?.asString

                            logBx("statusObject $statusObject   refreshToken ${if (refreshToken != null) "***" else null}")

                            if (statusObject != null && statusObject.get("error_code") != null) {
                                val errorCode = statusObject.get("error_code").asString
                                val errorMsg = statusObject.get("message")?.asString

                                // Only this code leads to a retry. Any other error_code aborts
                                // with the message, or with the code when no message is present.
                                if (errorCode == "AUTH_0011") {
                                    // token过期，需要刷新token
                                    refreshTokenFlag.element = true
                                    logBx("token过期 ->>>>>>>>>>>")
                                    val msgData = mutableMapOf(
                                        "cmd" to "actxgetRefreshUserToken",
                                        "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                        "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                        "key" to BleBloodGluDataUtil.gluModel.authKey,
                                        "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                        "userID" to LocalSave.gluUserId
                                    )

                                    val msg: String = Gson().toJson(msgData, object : TypeToken<MutableMap<String, String>>() {}.type)

                                    // The refresh request uses the same four-byte framing, and the
                                    // loop then reads its reply.
                                    dos.writeInt(msg.toByteArray().size)
                                    val json: String = Gson().toJson(msgData, object : TypeToken<MutableMap<String, String>>() {}.type)
                                    dos.write(json.toByteArray())
                                    dos.flush()
                                    continue
                                } else {
                                    throw IllegalArgumentException(errorMsg ?: errorCode)
                                }
                            } else if (refreshToken != null && refreshTokenFlag.element) {
                                // 刷新token后重新请求
                                logBx(">>>>>>>>>>>refreshToken")
                                // A token is used only while a refresh is pending; otherwise a
                                // reply carrying a token falls through and is decoded as T.
                                LocalSave.gluToken = refreshToken
                                refreshTokenFlag.element = false

                                val updatedResponse = JsonParser().parse(requestJsonString.element)

                                if (updatedResponse.isJsonObject) {
                                    // Removing and then re-adding jwtusertoken ensures the resent
                                    // request carries only the new token.
                                    updatedResponse.asJsonObject.remove("jwtusertoken")

                                    updatedResponse.asJsonObject.addProperty("jwtusertoken", refreshToken)

                                    requestJsonString.element = Gson().toJson(updatedResponse.asJsonObject, object : TypeToken<JsonObject>() {}.type)
                                    logBx("刷新token重新请求")
                                    dos.writeInt(requestJsonString.element.toByteArray().size)
                                    dos.write(requestJsonString.element.toByteArray())
                                    dos.flush()
                                }
                                continue
                            } else {
                                // An object with no error status and no pending refresh is the
                                // final answer.
                                responseResult = Gson().fromJson<T>(str, object : TypeToken<T>() {}.type)
                                continueLoop = false
                            }
                        } else {
                            // Non-object replies, such as arrays or primitives, are decoded
                            // straight into T.
                            responseResult = Gson().fromJson<T>(str, object : TypeToken<T>() {}.type)
                            continueLoop = false
                        }
                    }
                    // The value may be null if the reply itself decodes to null.
                    cont.resume(responseResult)
                }
            }
        }
    } catch (e: Exception) {
        logBx("socket error $e")
        // Server errors, read timeouts and parse failures all cancel the continuation with the
        // exception as its cause.
        cont.cancel(e)
    } finally {
        logBx("close socket")
        // Runs on every path; closing an already-closed Socket has no effect.
        socket?.close()
    }
}
}
