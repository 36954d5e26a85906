/*
 * Holds a reminder that fires at several times of day, with repeat settings and a date, and
 * converts it to and from a Parcel. The times are written as a count followed by one serialized
 * pair per entry. The creator reads that count to know how many pairs to read back before building
 * the object.
 */
package com.obdevex.ringsdk.bean.care

import android.os.Parcel
import android.os.Parcelable

data class MultiPointReminder(var repeatType:Int,var repeatRule:Int,var year:Int,var month:Int,var day:Int,var remindTime:List<Pair<Int, Int>>) :
    BaseReminder() {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(repeatType)
        out.writeInt(repeatRule)
        out.writeInt(year)
        out.writeInt(month)
        out.writeInt(day)
        // The size prefix tells the reader how many pairs follow. For an empty list, only 0 is
        // written and nothing else follows it.
        out.writeInt(remindTime.size)
        // Kotlin Pair implements java.io.Serializable, so each entry goes through Java
        // serialization rather than two plain ints.
        for (item in remindTime) out.writeSerializable(item)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MultiPointReminder> = object : Parcelable.Creator<MultiPointReminder> {
            override fun createFromParcel(source: Parcel): MultiPointReminder {
                var repeatType = source.readInt()
                var repeatRule = source.readInt()
                var year = source.readInt()
                var month = source.readInt()
                var day = source.readInt()
                val list = mutableListOf<Pair<Int, Int>>()
                val listSize = source.readInt()
                // Runs exactly listSize times. For example, a written size of 2 gives two
                // readSerializable calls and leaves the parcel positioned just past this reminder.
                for (item in 0 until listSize) list.add(source.readSerializable() as Pair<Int, Int>)
                return MultiPointReminder(repeatType,repeatRule,year,month,day,list)
            }

            override fun newArray(size: Int): Array<MultiPointReminder?> {
                return arrayOfNulls(size)
            }
        }
    }
}
