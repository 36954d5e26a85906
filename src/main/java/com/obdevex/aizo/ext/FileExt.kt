package com.obdevex.aizo.ext

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import java.io.File

/** Deletes the file if it exists. */
fun File.checkDelete() {
    if (exists()) delete()
}

/** Creates the folder (and its parents) if it is missing. */
fun File.checkMkdirs() {
    if (!exists()) mkdirs()
}

/** The bitmap scaled to width x height. */
fun Bitmap.zoomTo(width: Int, height: Int): Bitmap = Bitmap.createScaledBitmap(this, width, height, true)

/** A copy with corners rounded by radius pixels, transparent outside. */
fun Bitmap.radius(radius: Int): Bitmap {
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(this@radius, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
    Canvas(out).drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius.toFloat(), radius.toFloat(), paint)
    return out
}

/** Writes the bitmap as PNG to file (folders created); false on failure. */
fun Bitmap.savePngFile(file: File): Boolean = try {
    file.parentFile?.checkMkdirs()
    file.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
} catch (e: Exception) {
    false
}
