/*
 * Sends a parameter map as JSON through retryQuest via Ktx.runIo, making up to three attempts one
 * second apart, and returns the first non-null UserUpdate or null; an IllegalArgumentException
 * ends it at once.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.ringsdk.bean.UserUpdate
import com.obdevex.ringsdk.ext.logBx
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay

suspend fun BloodGluHelper.retryUpdateBloodGluUser(params: Map<String, Any?>): UserUpdate? {
    val maxRetry = 3
    // Serialized once, so every attempt resends the same JSON.
    val json = Gson().toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
    for (currentRetry in 0 until maxRetry) {
        try {
            val response = Ktx.runIo {
                return@runIo retryQuest<UserUpdate>(json)
            }.await() as? UserUpdate
            if (response != null) {
                logBx("response $response  retry$currentRetry")
                return response
            }
        } catch (e: Exception) {
            logBx("request error $e  maxRetry$maxRetry  currentRetry$currentRetry")
            e.printStackTrace()
            if (e is IllegalArgumentException) {
                // args error, don't retry
                return null
            }
        }
        val retryAfterMillisecond = 1000L // Default retry after milliseconds
        delay(retryAfterMillisecond)
    }
    return null
}
