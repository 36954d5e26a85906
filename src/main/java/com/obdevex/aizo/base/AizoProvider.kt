/*
 * Used only for its creation hook: when the platform creates the provider, onCreate stores the
 * context in a companion field. It also fills AizoConfig's directory paths and creates the
 * WatchManager instance. Every query, insert, update, delete and type call returns null or 0.
 */
package com.obdevex.aizo.base

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.obdevex.aizo.sdk.WatchManager
import java.io.File

class AizoProvider : ContentProvider() {

    companion object {
        private var productContext: Context? = null
        /**
         * The !! throws if this is called before onCreate has stored a context.
         */
        fun getContext(): Context {
            return productContext!!
        }
    }

    override fun onCreate(): Boolean {
        productContext = context
        init()
        return false
    }

    private fun init() {
        context?.let {
            AizoConfig.appFilePath = it.filesDir.absolutePath
            AizoConfig.sdFilePath = it.getExternalFilesDir(null)?.absolutePath +
                    File.separator + "watchsdk"
            AizoConfig.sdCacheFilePath = it.externalCacheDir?.absolutePath +
                    File.separator + "watchsdk"

            // Both skin folders are built from sdFilePath, so they must be set after it.
            AizoConfig.marketSkinFilePath = AizoConfig.sdFilePath + File.separator + "marketSkin"
            AizoConfig.marketSkinDiyFilePath = AizoConfig.sdFilePath + File.separator + "marketSkinDiy"


            // Any Throwable from creating the WatchManager instance is caught and dropped, so
            // onCreate still returns.
            try {
                WatchManager.getInstance()
            } catch (e: Throwable) {
            }
        }

    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

}
