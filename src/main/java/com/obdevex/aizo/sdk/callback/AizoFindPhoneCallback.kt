/*
 * Callbacks for the start and the end of a find-phone request.
 */
package com.obdevex.aizo.sdk.callback

interface AizoFindPhoneCallback {
    fun startFind()

    fun stopFind()
}
