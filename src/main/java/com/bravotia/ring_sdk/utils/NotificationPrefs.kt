/*
 * Keeps the set of package names enabled for notifications in a private preferences file under one
 * key. Reads give an empty set when nothing is stored; add and remove read the set, change a copy
 * and write it back, and clearing deletes the key.
 */
package com.bravotia.ring_sdk.utils

import android.content.Context
import android.content.SharedPreferences

object NotificationPrefs {

    private const val PREFS_NAME = "carering_notification_prefs"
    private const val KEY_ENABLED_APPS = "enabled_apps"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key and a null stored value both come back as an empty set.
     */
    fun getEnabledApps(context: Context): Set<String> =
        getPrefs(context).getStringSet(KEY_ENABLED_APPS, emptySet()) ?: emptySet()

    fun setEnabledApps(context: Context, apps: Set<String>) {
        getPrefs(context).edit().putStringSet(KEY_ENABLED_APPS, apps).apply()
    }

    fun isAppEnabled(context: Context, packageName: String): Boolean =
        getEnabledApps(context).contains(packageName)

    fun addEnabledApp(context: Context, packageName: String) {
        // The copy is edited, not the set handed back by the preferences.
        val apps = getEnabledApps(context).toMutableSet()
        apps.add(packageName)
        setEnabledApps(context, apps)
    }

    fun removeEnabledApp(context: Context, packageName: String) {
        val apps = getEnabledApps(context).toMutableSet()
        apps.remove(packageName)
        setEnabledApps(context, apps)
    }

    /** 清空所有已启用包名 */
    fun clearEnabledApps(context: Context) {
        getPrefs(context).edit().remove(KEY_ENABLED_APPS).apply()
    }
}
