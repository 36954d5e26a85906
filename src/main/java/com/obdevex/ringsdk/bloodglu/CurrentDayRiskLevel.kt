package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.RiskLevel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun currentDayRiskLevel(dataMap: Map<String, String>): RiskLevel {
    val riskLevelRequest : String =
        Gson().toJson(
            dataMap,
            object : TypeToken<Map<String, String>>() {}.type,
        )

    val server = BleBloodGluDataUtil.gluModel.serviceUrl
    val port = BleBloodGluDataUtil.gluModel.servicePort.toInt()
    val riskLevel : RiskLevel = withTimeoutOrNull(10000L) {
        socketRequest(server, port, riskLevelRequest)
    } ?: throw IOException("Socket request timeout")
    return riskLevel
}
