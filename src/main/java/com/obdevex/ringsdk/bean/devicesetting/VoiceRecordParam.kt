/*
 * Carries voice-recording settings and flattens them to a Parcel as two ints, an item count with
 * that many OptionItem entries, then a final int. CREATOR reads them back in that same order.
 */
package com.obdevex.ringsdk.bean.devicesetting

import android.os.Parcel
import android.os.Parcelable
import com.obdevex.ringsdk.bean.OptionItem

data class VoiceRecordParam(var volume: Int = -1,//当前的音量值
                            var curBitrate: Int = -1,//当前采样率
                            var optionalBitrates: MutableList<OptionItem> = mutableListOf(),//可选采样率列表
                            var lightBrightness: Int = -1//呼吸灯亮度
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VoiceRecordParam> {
            // The field order here must match writeToParcel exactly, or every later value is read
            // from the wrong place.
            override fun createFromParcel(parcel: Parcel) = VoiceRecordParam(
                    parcel.readInt(),
                    parcel.readInt(),
                    MutableList(parcel.readInt()) {
                        OptionItem.CREATOR.createFromParcel(parcel)
                    },
                    parcel.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<VoiceRecordParam?>(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(volume)
        parcel.writeInt(curBitrate)
        optionalBitrates.apply {
            // The size goes first so createFromParcel knows how many OptionItem entries to read.
            // An empty list writes just 0.
            parcel.writeInt(size)
            forEach { it.writeToParcel(parcel, flags) }
        }
        parcel.writeInt(lightBrightness)
    }
}
