/*
 * Creates a blood glucose user for the current ring on a remote service and reports the outcome
 * through a BCallback. The ring's glucose authorization is checked first. The caller's body data
 * and gluModel settings are then sent as JSON through SocketClient in up to three attempts. Device
 * info may be uploaded next, and the returned user id and token are saved in LocalSave before the
 * callback runs on the main thread.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.GetActxaJWTToken
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.util.DeviceAuthManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 创建血糖用户业务流程
 */
suspend internal fun CoroutineScope.createBloodGluUserBlock(age: Int, gender: Int, weight: Float, height: Int,hasDiabetesFamilyHistory: Boolean,callback: BCallback,helper: BloodGluHelper) {

    // An unauthorized ring gets the not-authorized callback and stops here, before any network
    // request.
    if (!DeviceAuthManager.checkMacGluAuthority(currentMac)) {
        "该戒指未获得血糖功能授权".logIx()
        ServiceSdkCommandV2.runMain(bloodGluNotAuthorized(callback))
        return
    }
    "该戒指已获得血糖功能授权".logIx()


    // Gender 1 becomes "F" and every other value becomes "M". high_cholesterol is always sent as
    // 0.
    val requestMap = mutableMapOf<String, Any>(
        "cmd" to "actxcreateActxaUser",
        "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
        "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
        "key" to BleBloodGluDataUtil.gluModel.authKey,
        "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
        "age" to age,
        "gender" to if (gender == 1) "F" else "M",
        "weight" to weight,
        "height" to height,
        "family_history" to if (hasDiabetesFamilyHistory) 1 else 0,
        "high_cholesterol" to 0)

    val createGluUser: GetActxaJWTToken? = Ktx.runIo {
        val requestJson = Gson().toJson(requestMap, object : TypeToken<Map<String, Any>>() {}.type)
        // 最多请求3次，失败后间隔1秒重试；参数错误时不再重试
        val maxRetry = 3
        for (retry in 0 until maxRetry) {
            try {
                val response: GetActxaJWTToken? = Ktx.runIo {
                    val serviceUrl = BleBloodGluDataUtil.gluModel.serviceUrl
                    val servicePort = BleBloodGluDataUtil.gluModel.servicePort.toInt()
                    // A timeout and a null reply from post both make this block yield null, which
                    // is turned into an IOException so the loop treats it as a failed attempt.
                    withTimeoutOrNull(10000L) {
                        requestActxaToken(serviceUrl, servicePort, requestJson)
                    } ?: throw IOException("Socket request timeout")
                }.await()
                if (response != null) {
                    "response $response  retry$retry".logBx()
                    return@runIo response
                }
            } catch (e: Exception) {
                "request error $e  maxRetry$maxRetry  currentRetry$retry".logBx()
                e.printStackTrace()
                // An IllegalArgumentException ends retrying at once with a null result.
                if (e is IllegalArgumentException) {
                    return@runIo null
                }
            }
            // The delay also runs after the third failure, so the worst case is about 3 × (10 s +
            // 1 s) = 33 s.
            delay(1000L)
        }
        null
    }.tryAwait()

    //更新开始上报服务器
    if(LocalSave.deviceActivate.glu_activate_state == "0") {
        // The upload only happens when glu_activate_state is "0". It runs whether or not user
        // creation succeeded.
        if (DeviceManager.watchAbout != null) {
            "设置设备血糖功能未激活，则设置设备血糖功能已激活并上报服务器".logBx()
            Ktx.runIo { uploadBloodGluActivate() }.await()
        } else {
            "开始上报服务器失败,设备信息为空!请绑定设备获取!..".logBx()
        }
    }else{
        "血糖本地保存变量已激活，不再上报服务器".logBx()
    }

    "createGluUser result $createGluUser".logBx()
    // On failure, earlier saved gluUserId and gluToken are left unchanged.
    createGluUser?.apply {
        LocalSave.gluUserId = this.userID
        LocalSave.gluToken = this.token
    }

    // The callback gets createGluUser even when it is null.
    ServiceSdkCommandV2.runMain(bloodGluResult(callback, createGluUser))

}
