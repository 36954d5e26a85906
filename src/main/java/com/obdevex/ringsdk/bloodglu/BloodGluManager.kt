/*
 * Exposes the ring's blood glucose features as one singleton: measurement start and stop, and
 * creating or updating the glucose user, are passed unchanged to a single lazily created
 * BloodGluHelper. The stored glucose user id and token in LocalSave are read, cleared or set here.
 * Setting a user id first asks the helper for a token, and the id and token are stored together
 * only when a token comes back.
 */
package com.obdevex.ringsdk.bloodglu

import androidx.annotation.Keep
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.BloodGluMeasureCallback

/**
 * 血糖测量管理类
 */

object BloodGluManager {

    /**
     * Created on first use and shared by every call on this object, so all measurement and user
     * requests go through the same helper instance.
     */
    private val bloodGluHelper by lazy { BloodGluHelper() }

    /**
     * 进入测量血糖逻辑
     */
    @Keep
    fun startMeasure(
        isFasting: Boolean,
        within2HrsMeal: Boolean,
        callback: BloodGluMeasureCallback
    ) {
        bloodGluHelper.start(isFasting, within2HrsMeal, callback)
    }

    /**
     * 停止测量血糖
     */
    @Keep
    fun stopMeasure(callback: BCallback) {
        bloodGluHelper.stop(callback)
    }

    /**
     * 同步血糖用户信息
     */
    @Keep
    fun createBloodGluUser(
        age: Int,
        gender: Int,
        height: Int, //CM
        weight: Float, //千克
        hasDiabetesFamilyHistory: Boolean,
        callback: BCallback
    ) {
        bloodGluHelper.createBloodGluUser(
            age, gender, height, weight, hasDiabetesFamilyHistory, callback
        )
    }

    /**
     * 更新血糖用户信息
     */
    @Keep
    fun updateBloodGluUser(
        age: Int,
        gender: Int,
        height: Int, //CM
        weight: Float, //千克
        hasDiabetesFamilyHistory: Boolean,
        callback: BCallback
    ) {
        bloodGluHelper.updateBloodGluUser(
            age, gender, height, weight, hasDiabetesFamilyHistory, callback
        )
    }

    /**
     * 获取gluuserId
     */
    @Keep
    fun getGluUserid(): Long {
        // A null, zero or negative stored id is reported as -1, so callers only need to test for
        // -1.
        return if (null != LocalSave.gluUserId && LocalSave.gluUserId!! > 0) {
            LocalSave.gluUserId!!
        } else {
            -1
        }
    }

    /**
     * 删除gluuserId
     */
    fun removeGluUserid(): Boolean {
        return try {
            // Writing -1 makes getGluUserid report that no user is set; the token is cleared along
            // with it.
            LocalSave.gluUserId = -1
            LocalSave.gluToken = null
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 设置gluuserId
     */
    @Keep
    suspend fun setGluUserid(userid: Long): Boolean {
        return try {
            // A null token returns false before anything is written, so the previously stored id
            // and token stay in place.
            val token = bloodGluHelper.refreshToken(userid) ?: return false
            try {
                LocalSave.gluUserId = userid
                LocalSave.gluToken = token
                true
            } catch (e: Exception) {
                false
            }
        } catch (e: Exception) {
            return false
        }
    }
}
