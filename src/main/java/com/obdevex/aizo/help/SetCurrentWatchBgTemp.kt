package com.obdevex.aizo.help

import android.graphics.Bitmap
import com.obdevex.aizo.ext.radius
import com.obdevex.aizo.ext.zoomTo

// Scales the bitmap to the given size and rounds its corners unless it is square.
internal fun setCurrentWatchBgTemp(
    bit: Bitmap,
    width: Int,
    height: Int,
    isSquare: Boolean,
): Bitmap {
    // When the size already matches, the same bitmap is reused without scaling.
    val temp = if (bit.width != width || bit.height != height) bit.zoomTo(width, height) else bit
    return if (isSquare) {
        temp
    } else {
        // The corner radius is 17% of the width, so a width of 454 gives 77.
        temp.radius((width * 0.17).toInt())
    }
}
