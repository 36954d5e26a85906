package com.obdevex.ringsdk

import com.obdevex.ringsdk.emotion.EmotionIntervalHelper

/**
 * Returns the interval supplied by EmotionIntervalHelper.
 */
internal suspend fun measureIntervalResult(): Int {
    return EmotionIntervalHelper.getInterval()
}
