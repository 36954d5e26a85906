/*
 * Carries a device's function code, working state and remaining time, and moves them across
 * Android components as a Parcelable. writeToParcel and CREATOR use the same fixed order of three
 * ints, so adding a field means updating both at the same position. remainingTime defaults to -1,
 * unlike the other two fields, which default to 0.
 */
package com.obdevex.ringsdk.bean.device

import android.os.Parcel
import android.os.Parcelable

/**
 * 设备工作状态
 */
data class DeviceWorkingState(
    /*
     * 功能代码
     * */
    var function: Int = 0,
    /*
     * 工作状态
     * */
    var state: Int = 0,
    // 剩余时间
    var remainingTime: Int = -1
) : Parcelable {

    override fun toString(): String {
        return "FunctionCode=$function, WorkingState=$state), RemainingTime=$remainingTime"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(function)
        parcel.writeInt(state)
        parcel.writeInt(remainingTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceWorkingState) return false
        if (function != other.function) return false
        if (state != other.state) return false
        if (remainingTime != other.remainingTime) return false
        return true
    }

    /**
     * For function=1, state=2, remainingTime=-1: 1, then 31+2=33, then 33*31-1=1022.
     */
    override fun hashCode(): Int {
        var result = function.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + remainingTime.hashCode()
        return result
    }
    
    companion object CREATOR : Parcelable.Creator<DeviceWorkingState> {
        override fun createFromParcel(parcel: Parcel): DeviceWorkingState {
            // The three readInt calls fill function, state and remainingTime positionally,
            // mirroring writeToParcel.
            return DeviceWorkingState(parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<DeviceWorkingState?> {
            return arrayOfNulls(size)
        }
    }
}
