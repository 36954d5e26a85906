/*
 * Sends a JSON request over a raw TCP socket to the configured blood glucose service and turns the
 * reply into a RefreshToken. The whole exchange is one suspending call on the IO dispatcher with a
 * ten-second limit. If the server answers with error code AUTH_0011, the code asks for a new user
 * token on the same connection and saves it in LocalSave. It then puts that token into the
 * original request as jwtusertoken and sends the request again. Any other error code, I/O failure
 * or cancellation ends the call with an exception.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.RefreshToken
import com.obdevex.ringsdk.ext.logBx
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implements suspend () -> RefreshToken?, so an instance can be passed wherever such a function is
 * expected; request is the JSON text sent first.
 */
class SocketRequestBlock(
    private val request: String
) : suspend () -> RefreshToken? {
    /**
     * Throws IOException whenever the block yields null, which covers the timeout and a reply that
     * Gson maps to null.
     */
    override suspend fun invoke(): RefreshToken? {
        // Host and port are read from the shared gluModel at call time; toInt throws
        // NumberFormatException on a non-numeric port before any socket opens.
        val url = BleBloodGluDataUtil.gluModel.serviceUrl
        val port = BleBloodGluDataUtil.gluModel.servicePort.toInt()
        // Kept mutable because a refreshed token is written into it before the request is sent
        // again.
        var requestJsonString = request
        // Set once a refresh request is sent, so the next reply that carries a token is taken as
        // the new token and not as the result; cleared once used.
        var check = false
        // When this limit expires, the coroutine is cancelled; the invokeOnCancellation handler
        // then closes the socket, which unblocks a pending read.
        return withTimeoutOrNull(10 * 1000L) {
            withContext(Dispatchers.IO) {
            // The body runs synchronously on an IO thread; it finishes through resumeWith on an
            // accepted reply or through cancel in the catch block.
            suspendCancellableCoroutine<RefreshToken?> {
                var socket: Socket? = null
                try {
                    socket = Socket(url, port)
                    it.invokeOnCancellation { socket?.close() }
                    // Each single read also gives up after ten seconds with a
                    // SocketTimeoutException, which lands in the catch block.
                    socket.soTimeout = 10 * 1000
                    socket.keepAlive= true
                    logBx("socket connect success")
                    socket.use { _ ->
                        DataOutputStream(socket.getOutputStream()).use { dos ->
                            DataInputStream(socket.getInputStream()).use { dip ->
                                dos.writeInt(requestJsonString.toByteArray().size)
                                // Request frame: a four-byte big-endian length, then the UTF-8
                                // bytes of the JSON text.
                                dos.write(requestJsonString.toByteArray())
                                dos.flush()
                                logBx("向服务器写完了数据")
                                var keepReading = true
                                // Loops until a reply is accepted as the result; an empty reply is
                                // skipped and the next one is read.
                                while (keepReading) {
                                    logBx("read data")
                                    // readUTF expects a two-byte length prefix and modified UTF-8;
                                    // end of stream or malformed data throws into the catch block.
                                    var data = dip.readUTF()
                                    logBx("response $data")

                                    if (data.isNotEmpty()){
                                        val element: JsonElement = JsonParser().parse(data)
                                        if (element.isJsonObject) {
                                            // A missing status or one that is not an object gives
                                            // null, so the reply is treated as having no error.
                                            val statusObject = try {
                                                element.asJsonObject.getAsJsonObject("status")
                                            } catch (e: Exception) {
                                                null
                                            }
                                            val refreshToken = element.asJsonObject["token"]?.asString
                                            logBx("statusObject $statusObject   refreshToken $refreshToken")
                                            if (statusObject?.get("error_code") != null) {
                                                val errorCode = statusObject.get("error_code").asString
                                                val message = statusObject.get("message")?.asString
                                                // Only AUTH_0011 starts a refresh; the refresh
                                                // command carries the app credentials and the saved
                                                // user ID.
                                                if (errorCode == "AUTH_0011") {
                                                    //token过期 重新生成
                                                    check=true
                                                    logBx("token过期 ->>>>>>>>>>>")
                                                    val map = mutableMapOf(
                                                        "cmd" to "actxgetRefreshUserToken",
                                                        "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                                        "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                                        "key" to BleBloodGluDataUtil.gluModel.authKey,
                                                        "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                                        "userID" to LocalSave.gluUserId
                                                    )
                                                    val jsonToken =
                                                        Gson().toJson(map, object : TypeToken<MutableMap<String, String>?>() {}.type)
                                                    dos.writeInt(jsonToken.toByteArray().size)
                                                    val refreshTokenJson =
                                                        Gson().toJson(map, object :TypeToken<MutableMap<String, Any?>?>(){}.type)
                                                    dos.write(refreshTokenJson.toByteArray())
                                                    dos.flush()
                                                } else {
                                                    // Any other error code fails the call with the
                                                    // server's message, or with the code itself when
                                                    // there is no message.
                                                    throw IllegalArgumentException(message ?: errorCode)
                                                }
                                            } else {
                                                // A token counts as the refresh result only while
                                                // check is set; a token in any other reply falls
                                                // through to the result branch.
                                                if (refreshToken != null && check) {
                                                    logBx(">>>>>>>>>>>refreshToken")
                                                    LocalSave.gluToken = refreshToken
                                                    check=false
                                                    // If the request text is not a JSON object, nothing
                                                    // is resent and the loop waits for another reply.
                                                    val parse: JsonElement = JsonParser().parse(requestJsonString)
                                                    if (parse.isJsonObject) {
                                                        //替换token再次发送
                                                        val jsonTokenItem = parse.asJsonObject
                                                        jsonTokenItem.remove("jwtusertoken")
                                                        jsonTokenItem.addProperty("jwtusertoken", refreshToken)
                                                        requestJsonString= Gson().toJson(jsonTokenItem)
                                                        logBx("刷新token重新请求")
                                                        dos.writeInt(requestJsonString.toByteArray().size)
                                                        dos.write(requestJsonString.toByteArray())
                                                        dos.flush()
                                                    }
                                                } else {
                                                    // Example: the replies come in the order error
                                                    // AUTH_0011, then a token reply, then this reply,
                                                    // which becomes the result and stops the loop.
                                                    val result = Gson().fromJson<RefreshToken?>(data, object : TypeToken<RefreshToken?>() {}.type)
                                                    it.resumeWith(Result.success(result))
                                                    keepReading = false
                                                }
                                            }
                                        } else {
                                            // A reply that is a JSON primitive or array goes
                                            // straight to Gson, which throws into the catch block
                                            // if it cannot map the reply.
                                            val refreshToken = Gson().fromJson<RefreshToken?>(data, object : TypeToken<RefreshToken?>() {}.type)
                                            it.resumeWith(Result.success(refreshToken))
                                            keepReading = false
                                        }

                                    }




                                }

                            }

                        }
                    }

                } catch (e: Exception) {
                    logBx("socket error $e")
                    // Ends the waiting coroutine with e as the cause; after resumeWith has already
                    // run, this has no effect.
                    it.cancel(e)
                } finally {
                    logBx("close socket")
                    // The socket may already be closed by use at this point; closing a Socket a
                    // second time is allowed.
                    socket?.close()
                }

            }
            }

        } ?: throw IOException("Socket request timeout")

    }

}
