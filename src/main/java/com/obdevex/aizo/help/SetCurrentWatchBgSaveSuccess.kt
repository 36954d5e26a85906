/*
 * Writes the bitmap as PNG to a File built from path, returning savePngFile's Boolean.
 */
package com.obdevex.aizo.help

import android.graphics.Bitmap
import com.obdevex.aizo.ext.savePngFile
import java.io.File

internal suspend fun setCurrentWatchBgSaveSuccess(
    temp: Bitmap,
    path: String,
): Boolean = temp.savePngFile(File(path))
