/*
 * Sealed Parcelable base for reminder payloads, so a CareReminderBean can hold either reminder
 * subclass.
 */
package com.obdevex.ringsdk.bean.care

import android.os.Parcelable

sealed class BaseReminder :Parcelable
