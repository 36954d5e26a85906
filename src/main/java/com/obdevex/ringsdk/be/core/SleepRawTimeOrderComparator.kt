package com.obdevex.ringsdk.be.core

import com.obdevex.ringsdk.bean.SleepRaw

/**
 * Sorts entries by timestamp, earliest first.
 */
class SleepRawTimeOrderComparator : Comparator<SleepRaw> {
    override fun compare(o1: SleepRaw, o2: SleepRaw): Int {
        return o1.time.compareTo(o2.time)
    }
}
