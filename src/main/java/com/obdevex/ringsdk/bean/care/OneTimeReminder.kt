/*
 * Holds a reminder for a single date and time, with repeatType and daysinadvance, and parcels it
 * as seven ints in constructor order.
 */
package com.obdevex.ringsdk.bean.care

import android.os.Parcel
import android.os.Parcelable

data class OneTimeReminder(var repeatType:Int,var daysinadvance:Int,var year:Int,var month:Int,var day:Int,var hour:Int,var minute:Int) :
    BaseReminder() {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * This field order is the parcel layout. createFromParcel reads the same seven ints by
     * position, so reordering either side silently swaps values.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(repeatType)
        out.writeInt(daysinadvance)
        out.writeInt(year)
        out.writeInt(month)
        out.writeInt(day)
        out.writeInt(hour)
        out.writeInt(minute)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OneTimeReminder> = object : Parcelable.Creator<OneTimeReminder> {
            override fun createFromParcel(source: Parcel): OneTimeReminder {
                // Kotlin evaluates the arguments left to right, so each readInt fills the
                // constructor parameter that was written at the same position.
                return OneTimeReminder(source.readInt(),source.readInt(),source.readInt(),source.readInt(),source.readInt(),source.readInt(),source.readInt())
            }

            override fun newArray(size: Int): Array<OneTimeReminder?> {
                return arrayOfNulls(size)
            }
        }
    }
}
