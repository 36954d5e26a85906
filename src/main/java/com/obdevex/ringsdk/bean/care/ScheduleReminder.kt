/*
 * Reminder record with repeat settings and two date-time groups, carried between Android
 * components as a Parcelable.
 */
package com.obdevex.ringsdk.bean.care

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize builds the parceling code from the constructor properties; only repeatType and
 * repeatRule have no defaults.
 */
@Parcelize
data class ScheduleReminder (
    /**
     *0 One-time reminder,1 periodic reminder
     */
    var repeatType: Int,
    var repeatRule: Int,
    var year: Int = 0,
    var month: Int = 0,
    var day: Int = 0,
    var hour: Int = 0,
    var minute: Int = 0,
    var eyear: Int = 0,
    var emonth: Int = 0,
    var eday: Int = 0,
    var ehour: Int = 0,
    var eminute: Int = 0
) : BaseReminder(), Parcelable
