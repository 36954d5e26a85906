/*
 * Keeps the user profile in LocalSave and sends gender, age, height and weight to the ring through
 * BodyfatHelper. getUserInfo answers at once, on the caller's thread, from the stored values.
 * setUserInfo stores the values first, then syncs in a coroutine and reports the ring's result on
 * the main thread.
 */
package com.obdevex.ringsdk.userinfo

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.core.BodyfatHelper
import com.obdevex.ringsdk.callback.BCallback
import java.util.Calendar

/**
 * 用户信息：保存在本地（LocalSave），设置时同步给设备（80 83 身高 体重 性别 年龄 01）
 */
object UserManager : BaseManager() {

    fun getUserInfo(callback: UserInfoCallback) {
        callback.userInfo(UserInfo(LocalSave.gender, LocalSave.birth, LocalSave.height, LocalSave.weight))
    }

    fun setUserInfo(info: UserInfo, callback: BCallback) {
        LocalSave.gender = info.gender
        // A null birth keeps the birth stored earlier, and the age below is computed from that
        // stored value.
        info.birth?.let { LocalSave.birth = it }
        LocalSave.height = info.height
        LocalSave.weight = info.weight
        // 出生年份取 "yyyy-MM" 中 "-" 之前的部分
        val birthYear = LocalSave.birth.substringBefore("-").toIntOrNull()
        // Only the year is used, so "1990-05" gives the current year minus 1990 even before the
        // birthday month; a birth with no numeric year part sends age 0.
        val age = if (birthYear == null) 0 else Calendar.getInstance().get(Calendar.YEAR) - birthYear
        aLifeScope.launch {
            val ok = BodyfatHelper.syncUser2Ring(info.gender, age, info.height, info.weight)
            runMain { callback.result(ok) }
        }
    }
}
