/*
 * A name-value pair that can be written to a Parcel and rebuilt from it.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcel
import android.os.Parcelable

/** A named option value; toString gives the value. */
data class OptionItem(val name: String, val value: Int) : Parcelable {
    /**
     * Returns only the value, so OptionItem("High", 3) shows as "3" and the name never appears in
     * string form.
     */
    override fun toString(): String = value.toString()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeInt(value)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OptionItem> {
            // Reads the fields in the order writeToParcel writes them, name then value; a null
            // name becomes an empty string.
            override fun createFromParcel(source: Parcel): OptionItem = OptionItem(source.readString() ?: "", source.readInt())
            override fun newArray(size: Int): Array<OptionItem?> = arrayOfNulls(size)
        }
    }
}
