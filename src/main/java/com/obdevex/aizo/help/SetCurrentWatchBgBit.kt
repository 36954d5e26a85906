/*
 * Decodes the image at path, yielding null when BitmapFactory cannot decode it.
 */
package com.obdevex.aizo.help

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun setCurrentWatchBgBit(path: String): Bitmap? = BitmapFactory.decodeFile(path)
