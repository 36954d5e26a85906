/*
 * Holds stateless helpers for aspect-ratio sizing, a location-setting check and range checks. Each
 * range check accepts a health reading only when it lies inclusively between the matching MIN_ and
 * MAX_ bounds in Constant.
 */
package com.obdevex.ringsdk.util

import android.content.Context
import android.provider.Settings
import com.obdevex.aizo.ext.divApp
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.ext.logIx

object Filter {

    fun getHeight(width: Int, widthScale: Double): Int {
        return width.divApp(widthScale).toInt()
    }

    fun getScaleAftHeight(width: Int, height: Int, afterWidth: Int): Int {
        // Computes the width-to-height scale of the original size, then getHeight turns afterWidth
        // and that scale into a height via divApp.
        return getHeight(afterWidth, getWidthScale(width, height))
    }

    fun getWidthScale(width: Int, height: Int): Double {
        return (width.divApp(height.toDouble()) * 1.0)
    }

    fun isAvailBo(bo: Int): Boolean {
        return Constant.MIN_BO <= bo && bo <= Constant.MAX_BO
    }

    fun isAvailBodyTp(bodytp: Float): Boolean {
        return Constant.MIN_TP <= bodytp && bodytp <= Constant.MAX_TP
    }

    fun isAvailBp(systolic: Float, diastolic: Float): Boolean {
        // Both values must be in range; a valid systolic with an out-of-range diastolic fails.
        return (Constant.MIN_BP_SYSTOLIC <= systolic && systolic <= Constant.MAX_BP_SYSTOLIC) && (Constant.MIN_BP_DIASTOLIC <= diastolic && diastolic <= Constant.MAX_BP_DIASTOLIC)
    }

    fun isAvailEnvTp(envtp: Float): Boolean {
        return Constant.MIN_ENV_TP <= envtp && envtp <= Constant.MAX_ENV_TP
    }

    fun isAvailHRV(hrv: Int): Boolean {
        return Constant.MIN_HRV <= hrv && hrv <= Constant.MAX_HRV
    }

    fun isAvailHr(hr: Int): Boolean {
        return Constant.MIN_HR <= hr && hr <= Constant.MAX_HR
    }

    fun isAvailStress(st: Int): Boolean {
        return Constant.MIN_STRESS <= st && st <= Constant.MAX_STRESS
    }

    fun isOpenLocation(context: Context): Boolean {
        return try {
            // Settings.Secure.getInt without a default throws when the setting is missing; that
            // and any other error is logged and read as location off.
            val switch = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
            switch != Settings.Secure.LOCATION_MODE_OFF
        } catch (e: Throwable) {
            logIx(e)
            false
        }
    }

    fun isAvailBodyFatRate(bf: Float): Boolean {
        return -327.68f <= bf && bf <= 327.67f
    }
}
