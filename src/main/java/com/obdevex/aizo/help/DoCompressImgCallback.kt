/*
 * Releases the BmpConvert instance when invoked, whatever the cause, including null.
 */
package com.obdevex.aizo.help

import com.jieli.bmp_convert.BmpConvert

internal class DoCompressImgCallback(
    private val convert: BmpConvert
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        convert.release()
    }
}
