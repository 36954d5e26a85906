/*
 * Bundles an operation type, reminder id, carer id and reminder type with a reminder payload of
 * either subclass, and flattens them into a Parcel. writeToParcel writes the four ints in
 * constructor order and then the nested reminder. The creator reads them back in that same order.
 */
package com.obdevex.ringsdk.bean.care

import android.os.Parcel
import android.os.Parcelable

data class CareReminderBean(var operateType:Int,var reminderId:Int,var carerId:Int = 0,var reminderType:Int,var reminder: BaseReminder):
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(operateType)
        out.writeInt(reminderId)
        out.writeInt(carerId)
        out.writeInt(reminderType)
        // writeParcelable records the concrete reminder class, so readParcelable can rebuild the
        // matching subclass on the other side.
        out.writeParcelable(reminder,flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CareReminderBean> = object : Parcelable.Creator<CareReminderBean> {
            override fun createFromParcel(source: Parcel): CareReminderBean {
                // Reads must follow the order used by writeToParcel. The class loader lets
                // readParcelable resolve the nested reminder class, and a null payload throws
                // here.
                return CareReminderBean(source.readInt(),source.readInt(),source.readInt(),source.readInt(),source.readParcelable(CareReminderBean::class.java.classLoader)!!)
            }

            override fun newArray(size: Int): Array<CareReminderBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
