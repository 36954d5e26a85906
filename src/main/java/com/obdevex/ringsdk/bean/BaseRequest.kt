package com.obdevex.ringsdk.bean

import android.os.Parcel
import android.os.Parcelable

/** Base of the request bodies sent to the server; subclasses write their own fields. */
abstract class BaseRequest : Parcelable {
    /** server command name, sent as "cmd" */
    var cmd: String = ""

    override fun describeContents(): Int = 0

    abstract override fun writeToParcel(dest: Parcel, flags: Int)
}
