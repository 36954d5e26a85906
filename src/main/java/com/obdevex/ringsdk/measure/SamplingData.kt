/*
 * Models timestamped sensor samples as a sealed hierarchy of three parcelable kinds: PPG channels
 * with three axis values, heart rate with temperature and axes, and a single PPI value. Each kind
 * writes time first, then its fields in constructor order, and its own CREATOR reads the same
 * sequence back by position. The base class is not Parcelable, so each sample is parcelled and
 * restored through its concrete type.
 */
package com.obdevex.ringsdk.measure

import android.os.Parcel
import android.os.Parcelable

/**
 * Being sealed, these three data classes are the only subclasses, so a when over SamplingData can
 * be exhaustive without an else branch.
 */
sealed class SamplingData {
    abstract val time: Long

    //PPG+gsensor
    data class PpgGsensorSamplingData(
        override val time: Long,
        var ppg_green: Int = 0,
        var ppg_red: Int = 0,
        var ppg_nir: Int = 0,
        var axis_x: Int = 0,
        var axis_y: Int = 0,
        var axis_z: Int = 0
    ) : SamplingData(), Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Layout is one long then six ints; swapping any two writes here or reads below silently
         * mixes up channels instead of failing.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(time)
            parcel.writeInt(ppg_green)
            parcel.writeInt(ppg_red)
            parcel.writeInt(ppg_nir)
            parcel.writeInt(axis_x)
            parcel.writeInt(axis_y)
            parcel.writeInt(axis_z)
        }

        /**
         * The creator is typed to this subclass, so the reader must already know which kind of
         * sample the parcel holds.
         */
        companion object CREATOR : Parcelable.Creator<PpgGsensorSamplingData> {
            override fun createFromParcel(parcel: Parcel): PpgGsensorSamplingData {
                return PpgGsensorSamplingData(
                    parcel.readLong(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            /**
             * The array starts with every slot null and is sized exactly as requested.
             */
            override fun newArray(size: Int): Array<PpgGsensorSamplingData?> {
                return arrayOfNulls(size)
            }
        }
    }

    //hr+temp+gsensor
    data class LovingSamplingData(
        override val time: Long,
        var hr: Int = 0,
        var temp: Float = 0F,
        var axis_x: Int = 0,
        var axis_y: Int = 0,
        var axis_z: Int = 0
    ) : SamplingData(), Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(time)
            parcel.writeInt(hr)
            // temp is the only float across all three kinds, giving this parcel the layout long,
            // int, float, int, int, int.
            parcel.writeFloat(temp)
            parcel.writeInt(axis_x)
            parcel.writeInt(axis_y)
            parcel.writeInt(axis_z)
        }

        companion object CREATOR : Parcelable.Creator<LovingSamplingData> {
            override fun createFromParcel(parcel: Parcel): LovingSamplingData {
                return LovingSamplingData(
                    parcel.readLong(),
                    parcel.readInt(),
                    parcel.readFloat(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<LovingSamplingData?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Smallest layout of the three: a long time followed by one int.
     */
    data class PpiSamplingData(
        override val time: Long,
        var ppi: Int = 0
    ) : SamplingData(), Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(time)
            parcel.writeInt(ppi)
        }

        companion object CREATOR : Parcelable.Creator<PpiSamplingData> {
            override fun createFromParcel(parcel: Parcel): PpiSamplingData {
                return PpiSamplingData(
                    parcel.readLong(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<PpiSamplingData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
