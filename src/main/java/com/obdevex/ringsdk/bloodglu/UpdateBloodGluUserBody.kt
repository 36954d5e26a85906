/*
 * Updates the stored glu user's body data by building a command map from stored credentials and
 * the given values, sending it through retryUpdateBloodGluUser, and reporting success as a boolean
 * to the callback via ServiceSdkCommandV2.runMain.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.UserUpdate
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logIx

suspend fun BloodGluHelper.updateBloodGluUserBody(
    age: Int,
    gender: Int,
    weight: Float,
    height: Int,
    hasDiabetesFamilyHistory: Boolean,
    callBack: BCallback
) {
    val id: Long? = LocalSave.gluUserId
    // Without a stored user ID nothing is sent and the callback gets false.
    if (id == null) {
        ServiceSdkCommandV2.runMain { callBack.result(false) }
        logIx("please create user first")
    } else {
        // Gender 1 becomes "F" and any other value "M"; the family-history flag becomes 1 or 0,
        // and high_cholesterol is always 0.
        val receiveMap: MutableMap<String, Any?> = mutableMapOf(
            "cmd" to "actxupdateActxaUser",
            "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
            "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
            "key" to BleBloodGluDataUtil.gluModel.authKey,
            "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
            "jwtusertoken" to LocalSave.gluToken,
            "userID" to LocalSave.gluUserId,
            "age" to age,
            "gender" to (if (gender == 1) "F" else "M"),
            "weight" to weight,
            "height" to height,
            "family_history" to (if (hasDiabetesFamilyHistory) 1 else 0),
            "high_cholesterol" to 0
        )
        try {
            val response = Ktx.runIo { retryUpdateBloodGluUser(receiveMap) }.await() as UserUpdate?
            ServiceSdkCommandV2.runMain { callBack.result(response != null) }
        } catch (e: Exception) {
            // Any exception from the request reports false, like a null response.
            ServiceSdkCommandV2.runMain { callBack.result(false) }
        }
    }
}
