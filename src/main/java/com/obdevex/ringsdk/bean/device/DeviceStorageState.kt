/*
 * Holds three integer counts about stored device data and lets them pass between Android
 * components as a Parcelable. writeToParcel writes function, dataNumber and dataTotalBytes in that
 * order, and CREATOR reads them back in the same order, so the two must change together. equals
 * and hashCode compare only these three fields.
 */
package com.obdevex.ringsdk.bean.device

import android.os.Parcel
import android.os.Parcelable

/**
 * 设备存储状态
 */
data class DeviceStorageState(
    /*
     * 功能代码
     * */
    var function: Int = 0,
    /*
     * 数据组数
     * */
    var dataNumber: Int = 0,
    /*
     * 数据总字节数
     * */
    var dataTotalBytes: Int = 0
) : Parcelable {

    override fun toString(): String {
        return "FunctionCode=$function, dataNumber=$dataNumber), dataTotalBytes=$dataTotalBytes"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(function)
        parcel.writeInt(dataNumber)
        parcel.writeInt(dataTotalBytes)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceStorageState) return false
        if (function != other.function) return false
        if (dataNumber != other.dataNumber) return false
        if (dataTotalBytes != other.dataTotalBytes) return false
        return true
    }

    /**
     * Uses the usual 31-multiplier fold, so function=1, dataNumber=2, dataTotalBytes=3 gives 1,
     * then 33, then 33*31+3 = 1026.
     */
    override fun hashCode(): Int {
        var result = function.hashCode()
        result = 31 * result + dataNumber.hashCode()
        result = 31 * result + dataTotalBytes.hashCode()
        return result
    }


    companion object CREATOR : Parcelable.Creator<DeviceStorageState> {
        override fun createFromParcel(parcel: Parcel): DeviceStorageState {
            // Reads are positional, matching the constructor order; inserting a field needs the
            // same slot in writeToParcel.
            return DeviceStorageState(parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<DeviceStorageState?> {
            return arrayOfNulls(size)
        }
    }
}
