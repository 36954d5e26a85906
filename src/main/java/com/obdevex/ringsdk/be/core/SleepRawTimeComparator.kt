/*
 * Orders sleep points by ascending timestamp for the in-place sorts before first and last are
 * read.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.ringsdk.bean.SleepRaw

class SleepRawTimeComparator : Comparator<SleepRaw> {
    override fun compare(o1: SleepRaw, o2: SleepRaw): Int {
        return java.lang.Long.compare(o1.time, o2.time)
    }
}
