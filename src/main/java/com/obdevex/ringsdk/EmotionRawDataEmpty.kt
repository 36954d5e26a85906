package com.obdevex.ringsdk

/**
 * Gives every registered emotion raw-data callback an empty list.
 */
internal fun emotionRawDataEmpty() {
    Constant.emotionRawDataCallback.forEach { callback ->
        callback.onEmotions(arrayListOf())
    }
}
