/*
 * Requests a token reply from a socket server and returns it as GetActxaJWTToken, running the
 * blocking exchange on the IO dispatcher. The request goes out length-prefixed, then replies are
 * read in a loop. An AUTH_0011 status triggers a refresh request built from gluModel and
 * LocalSave. The next reply that carries a token is saved to LocalSave.gluToken, patched into the
 * original request and sent again. Any other status error, a read timeout or an I/O failure
 * cancels the call instead of returning.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.GetActxaJWTToken
import com.obdevex.ringsdk.ext.logBx
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import kotlin.coroutines.resume

internal suspend fun requestActxaToken(
    server: String,
    port: Int,
    data: String
): GetActxaJWTToken = withContext(Dispatchers.IO) {
suspendCancellableCoroutine<GetActxaJWTToken> { cont ->
    var result_str: String
    var requestJsonString: String = data
    var tokenObject: JsonObject?
    var refreshToken: String?
    var refreshTokenFlag = false
    // Declared outside the try so that both the cancellation handler and the finally block can
    // close it.
    var socket: Socket? = null
    try {
        socket = Socket(server, port)
        // Cancelling the caller closes the socket, which makes a pending blocking read throw and
        // ends the exchange through the catch.
        cont.invokeOnCancellation { socket?.close() }
        // Each read waits at most 10 000 ms; on a timeout readUTF throws, and the call is
        // cancelled.
        socket.soTimeout = 1000 * 10
        socket.keepAlive = true
        logBx("socket connect success")
        socket.use { connected ->
            DataOutputStream(connected.getOutputStream()).use { os ->
                DataInputStream(connected.getInputStream()).use { dataInputStream ->
                    os.writeInt(requestJsonString.toByteArray().size)
                    os.write(requestJsonString.toByteArray())
                    os.flush()
                    logBx("向服务器写完了数据")

                    // Keeps reading replies until one is final and resumes the coroutine; an empty
                    // reply just leads to another read.
                    do {


                        logBx("read data")
                        result_str = dataInputStream.readUTF()

                        logBx("response length ${result_str.length}")

                        if (result_str.isNotEmpty()) {
                            val jsonObject = JsonParser().parse(result_str)
                            if (jsonObject.isJsonObject) {
                                // A missing or non-object "status" gives null here, which counts
                                // as no error.
                                tokenObject = try {
                                    jsonObject.asJsonObject.getAsJsonObject("status")
                                } catch (e: Exception) {
                                    null
                                }
                                refreshToken = jsonObject.asJsonObject.get("token")?.asString
                                logBx("statusObject $tokenObject   refreshToken ${refreshToken != null}")
                                if (tokenObject?.get("error_code") != null) {
                                    val key = tokenObject!!["error_code"].asString
                                    val error = tokenObject!!["message"].asString

                                    when (key) {
                                        "AUTH_0011" -> {
                                            refreshTokenFlag = true
                                            logBx("token过期 ->>>>>>>>>>>")
                                            val map = mutableMapOf(
                                                "cmd" to "actxgetRefreshUserToken",
                                                "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                                "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                                "key" to BleBloodGluDataUtil.gluModel.authKey,
                                                "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                                "userID" to LocalSave.gluUserId
                                            )
                                            val request = Gson().toJson(map)
                                            os.writeInt(request.toByteArray().size)
                                            os.write(Gson().toJson(map).toByteArray())
                                            os.flush()
                                        }
                                        else -> throw IllegalArgumentException(error ?: key)
                                    }

                                } else {

                                    // Reached only once a refresh is pending, for a reply with no
                                    // error_code that carries a token.
                                    if (refreshToken != null && refreshTokenFlag) {
                                        logBx(">>>>>>>>>>>refreshToken")
                                        LocalSave.gluToken = refreshToken
                                        refreshTokenFlag = false
                                        // Only jwtusertoken is replaced; for example
                                        // {"cmd":"x","jwtusertoken":"old"} becomes
                                        // {"cmd":"x","jwtusertoken":"<new token>"} and is resent
                                        // on the same connection.
                                        val jsonObject = JsonParser().parse(requestJsonString)
                                        if (jsonObject.isJsonObject) {
                                            jsonObject.asJsonObject.remove("jwtusertoken")
                                            jsonObject.asJsonObject.addProperty(
                                                "jwtusertoken",
                                                refreshToken
                                            )
                                            requestJsonString = Gson().toJson(jsonObject.asJsonObject)

                                            logBx("刷新token重新请求")

                                            os.writeInt(requestJsonString.toByteArray().size)
                                            os.write(requestJsonString.toByteArray())
                                            os.flush()
                                        }
                                    } else {
                                        // A reply with no error, when no refresh is pending, ends
                                        // the loop and is returned to the caller.
                                        cont.resume(Gson().fromJson(result_str, GetActxaJWTToken::class.java))
                                        break
                                    }

                                }
                            } else {
                                // Valid JSON that is not an object is still handed to Gson as the
                                // final reply.
                                cont.resume(Gson().fromJson(result_str, GetActxaJWTToken::class.java))
                                break
                            }
                        }

                    } while (true)
                }
            }
        }
    } catch (e: Exception) {
        logBx("socket error $e")
        // This catch receives every failure in the block, including an unknown error_code thrown
        // above, so the suspended caller ends with the failure instead of a value.
        cont.cancel(e)
    } finally {
        logBx("close socket")
        // Also closes the socket when the failure happened before use took ownership of it.
        socket?.close()
    }
}
}
