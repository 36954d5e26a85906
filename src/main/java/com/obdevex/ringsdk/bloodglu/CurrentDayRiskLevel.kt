/*
 * Sends the map as JSON via socketRequest to the gluModel host and port and decodes the reply as a
 * RiskLevel; a ten-second timeout or a null reply becomes an IOException.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.RiskLevel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun currentDayRiskLevel(dataMap: Map<String, Any?>): RiskLevel {
    val riskLevelRequest : String =
        Gson().toJson(
            dataMap,
            object : TypeToken<Map<String, Any?>>() {}.type,
        )

    val server = BleBloodGluDataUtil.gluModel.serviceUrl
    val port = BleBloodGluDataUtil.gluModel.servicePort.toInt()
    val riskLevel : RiskLevel = withTimeoutOrNull(10000L) {
        // The BooleanRef starts false, meaning no token refresh is pending.
        socketRequest<RiskLevel>(server, port, Ref.ObjectRef<String>().apply { element = riskLevelRequest }, Ref.BooleanRef())
    } ?: throw IOException("Socket request timeout")
    return riskLevel
}
