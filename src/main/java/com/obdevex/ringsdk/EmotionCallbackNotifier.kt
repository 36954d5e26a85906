/*
 * Sends an empty emotion list to each registered emotion callback through runMain.
 */
package com.obdevex.ringsdk

internal fun notifyEmotionCallbacks() {
    ServiceSdkCommandV2.runMain { Constant.emotionCallback.forEach { it.onEmotions(arrayListOf()) } }
}
