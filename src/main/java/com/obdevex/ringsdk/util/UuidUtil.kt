/*
 * Builds identifier strings: a Bluetooth base-UUID form from a short hex id, a UUID from the
 * string hashes of a MAC address's two halves, and an app id stored in LocalSave.AppUid. The app
 * id is derived from Build field lengths and the app name, and is reused while the stored value
 * stays valid.
 */
package com.obdevex.ringsdk.util

import android.os.Build
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.ext.logBx
import java.util.Locale
import java.util.UUID

object UuidUtil {
    /**
     * Needs at least four hex characters, else null; only the last four are kept, e.g. "ABCD1234"
     * gives "00001234-0000-1000-8000-00805f9b34fb".
     */
    fun genBtDescoveryUuid(inputUuid: String): String? {
        if (inputUuid.length < 4) return null
        val hexPattern = "^[A-Fa-f0-9]+$".toRegex()
        if (!inputUuid.matches(hexPattern)) return null
        return "0000${inputUuid.takeLast(4)}-0000-1000-8000-00805f9b34fb"
    }

    /**
     * After colons are removed, at least 12 characters are required or substring throws; each
     * 6-character half's Int hashCode becomes one 64-bit half of the UUID.
     */
    fun genUuidFromMac(mac: String): String {
        val normalizedMac = mac.uppercase(Locale.ROOT).replace(":", "")
        val mostSigBits = (normalizedMac.substring(0, 6)).hashCode().toLong()
        val leastSigBits = (normalizedMac.substring(6, 12)).hashCode().toLong()
        return UUID(mostSigBits, leastSigBits).toString()
    }

    fun getUniqueId(): String {
        // A stored value of any length other than 32 counts as absent and is replaced by a freshly
        // derived id, which is saved back.
        if (LocalSave.AppUid.length != 32) {
            LocalSave.AppUid = getUniquePsuedoID()
            logBx("ACME BAND: No saved AppUid, Generate new AppId=${LocalSave.AppUid}")
        } else {
            logBx("ACME BAND: Saved AppUid=${LocalSave.AppUid}")
        }

        return LocalSave.AppUid
    }

    fun getUniquePsuedoID(): String {
        // One digit per Build field, derived from the length of its value
        val m_szDevIDShort = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 +
                Build.DISPLAY.length % 10 + Build.HARDWARE.length % 10 + Build.HOST.length % 10 + Build.ID.length % 10 + Build.MANUFACTURER.length % 10 +
                Build.MODEL.length % 10 + Build.PRODUCT.length % 10 + Build.TAGS.length % 10 + Build.TYPE.length % 10 + Build.USER.length % 10

        logBx("Create AppId, AppName=${LocalSave.appName}")
        logBx("Create AppId, m_szDevIDShort=$m_szDevIDShort")
        // Finally, combine the values we have found by using the UUID class to create a unique identifier
        val appId = UUID(m_szDevIDShort.hashCode().toLong(), LocalSave.appName.hashCode().toLong()).toString().replace("-", "")
        logBx(appId.toString(), "生成新AppId")
        return appId
    }
}
