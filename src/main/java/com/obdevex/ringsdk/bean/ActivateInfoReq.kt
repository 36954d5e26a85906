/*
 * Carries the activation state and time for the device, ECG, glucose and mood features, together
 * with device and app identifiers, as a request that can be parcelled or serialized. The companion
 * CREATOR rebuilds an instance from a Parcel by reading the values back in the same order that
 * writeToParcel writes them: eight strings, one int and twelve strings. Any field that is added,
 * removed or reordered must be changed in both places, or every later value will be read into the
 * wrong property.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcel
import android.os.Parcelable
import com.obdevex.ringsdk.Constant
import java.io.Serializable

/**
 * Every state defaults to "0" and every time defaults to "-1", so a bare instance describes no
 * activation. The device type defaults to the smart-ring constant, and all other text fields
 * default to empty.
 */
class ActivateInfoReq(var device_activate_state: String = "0", var device_activate_time: String = "-1",
                      var ecg_activate_state: String = "0", var ecg_activate_time: String = "-1",
                      var glu_activate_state: String = "0", var glu_activate_time: String = "-1",
                      var mood_activate_state: String = "0", var mood_activate_time: String = "-1", var devicetype: Int = Constant.DEVICE_TYPE_SMARTRING, var modelname: String = "", var sysplatform: String = "", var version: String = "", var resversion: String = "",
                      var bak: String = "", var etuiversion: String = "", var cusbrandname: String = "", var batterycode: String = "", var productsn: String = "", var devicecid: String = "", var appuid: String = "", var devicemac: String = "") : BaseRequest(), Serializable {


    /**
     * Android looks up the static CREATOR field to rebuild parcelled objects, which is why the
     * companion carries that name.
     */
    companion object CREATOR : Parcelable.Creator<ActivateInfoReq> {
        /**
         * The non-null assertions fail if a null string was parcelled. The values written by
         * writeToParcel are all non-null properties.
         */
        override fun createFromParcel(source: Parcel): ActivateInfoReq = ActivateInfoReq(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!
        )

        /**
         * Android fills this array itself, so every slot starts out null.
         */
        override fun newArray(size: Int): Array<ActivateInfoReq?> = arrayOfNulls(size)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(device_activate_state)
        writeString(device_activate_time)
        writeString(ecg_activate_state)
        writeString(ecg_activate_time)
        writeString(glu_activate_state)
        writeString(glu_activate_time)
        writeString(mood_activate_state)
        writeString(mood_activate_time)

        // This is the only int in the layout. Reading it back with readString would shift every
        // field that follows it.
        writeInt(devicetype)
        writeString(modelname)
        writeString(sysplatform)
        writeString(version)
        writeString(resversion)

        writeString(bak)
        writeString(etuiversion)
        writeString(cusbrandname)
        writeString(batterycode)
        writeString(productsn)

        writeString(devicecid)
        writeString(appuid)
        writeString(devicemac)
    }
}
