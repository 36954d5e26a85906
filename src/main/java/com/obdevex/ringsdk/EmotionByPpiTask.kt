/*
 * Turns raw PPI records into an emotion-analysis request and reports the outcome to the callback
 * on the main thread. Records are first filtered by their total PPI, then the bound ring's MAC is
 * checked, and then the request runs on an IO coroutine. Each exit path posts one result wrapper
 * and returns.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.EmotionRawData
import com.obdevex.ringsdk.bean.data.PpiMeasureDataUpmoodRequestBean
import com.obdevex.ringsdk.callback.EmotionResultCallback
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.util.TimeUtil
import com.obdevex.aizo.ble.util.Ktx.runIo
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.emotionByPpiTask(
    rawData: List<EmotionRawData>,
    callback: EmotionResultCallback
) {
    try {
        // A record is kept only when its PPI values, summed as Long, reach the threshold.
        val newData = rawData.filter { data ->
            //检查PPI数值之和
            data.ppiData.sumOf { ppi -> ppi.ppi.toLong() } >= Constant.PPI_MEASUREMENT_TIME_THRESHOLD
        }.toMutableList()

        if(newData.isNullOrEmpty()) {
            //过滤后的数据为空，回调后直接返回
            ServiceSdkCommandV2.runMain(NoValidPpiDataResult(callback))
            return
        }


        //获取设备的mac
        val mac = currentMac
        // A null or empty MAC means no ring is bound, so no request is sent.
        if (mac.isNullOrEmpty()) {
            ServiceSdkCommandV2.runMain(
                NoRingBoundResult(callback)
            )
            return
        }


        // Each kept record becomes one request entry: its datetime formatted by
        // TimeUtil.getTimeStr2, plus its PPI values in order.
        val request = newData.map { data ->
            PpiMeasureDataUpmoodRequestBean(
                TimeUtil.getTimeStr2(data.datetime),
                data.ppiData.map { ppi -> ppi.ppi }.toMutableList()
            )
        }.toMutableList()

        val emotionRawDataList = runIo {
            requestUpmood(request)
        }.await()



        ServiceSdkCommandV2.runMain(EmotionResultDelivery(callback, emotionRawDataList))
        return
    } catch (e: Exception) {
        logIx("情绪分析请求失败: ${e.message}", "getEmotionByPpi")
        ServiceSdkCommandV2.runMain(
            EmotionFailureResult(callback, e)
        )
        return
    }
}
