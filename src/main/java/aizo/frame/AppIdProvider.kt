/*
 * Supplies a 32-character hex app id. It reuses the one held in LocalSaveInfo when that has the
 * right length; otherwise it derives a new one from build fields and the app name and stores it
 * back there.
 */
package aizo.frame

import android.os.Build
import com.obdevex.aizo.base.LocalSaveInfo
import com.obdevex.aizo.ble.ext.alogB
import java.util.UUID

object AppIdProvider {

    fun getAppId(): String {
        with(LocalSaveInfo) {
            // Any value that is not exactly 32 characters, including an empty one, counts as
            // absent; 32 is the length of a UUID string with its four hyphens removed.
            if (appId.length != 32) {
                appId = generateAppId()
                alogB("AIZO SDK: No saved AppId, Generate new AppId=$appId")
            } else {
                alogB("AIZO SDK: Saved AppId=$appId")
            }
            return appId
        }
    }

    fun generateAppId(): String {
        // "35" followed by one digit per build field
        var m_szDevIDShort = "35" +
                Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 +
                Build.DISPLAY.length % 10 + Build.HARDWARE.length % 10 + Build.HOST.length % 10 +
                Build.ID.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 +
                Build.PRODUCT.length % 10 + Build.TAGS.length % 10 + Build.TYPE.length % 10 +
                Build.USER.length % 10

        alogB("Create AppId, AppName" +
                "=${LocalSaveInfo.appName}")
        alogB("Create AppId, m_szDevIDShort=$m_szDevIDShort")
        // Each Int hash widens to Long with sign extension, so a negative hash fills the upper 32
        // bits of that half with ones.
        val appId = UUID(
            m_szDevIDShort.hashCode().toLong(),
            LocalSaveInfo.appName.hashCode().toLong()
        ).toString().replace("-", "")
        alogB(appId, "生成新AppId")
        return appId
    }


}
