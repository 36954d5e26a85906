/*
 * Holds one measurement's id, type, start time and status, each defaulting to -1, and carries them
 * through Android parcels. The write order (long, int, long, int) must match the read order in
 * CREATOR, so the two must change together.
 */
package com.obdevex.ringsdk.measure

import android.os.Parcel
import android.os.Parcelable

data class MeasureStatus(
    var id: Long = -1, var type: Int = -1, var startTime: Long = -1, var status: Int = -1
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(type)
        parcel.writeLong(startTime)
        parcel.writeInt(status)
    }

    companion object CREATOR : Parcelable.Creator<MeasureStatus> {
        override fun createFromParcel(parcel: Parcel): MeasureStatus {
            // Arguments are positional, so each read lands in id, type, startTime and status in
            // that order.
            return MeasureStatus(
                parcel.readLong(), parcel.readInt(), parcel.readLong(), parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<MeasureStatus?> {
            return arrayOfNulls(size)
        }
    }
}
