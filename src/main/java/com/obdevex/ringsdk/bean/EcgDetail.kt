/*
 * One ECG sample value with its record id and timestamp, all mutable.
 */
package com.obdevex.ringsdk.bean

class EcgDetail {
    var ecgId: Long = 0L
    var timeInMillis: Long = 0L
    var ecgValue: Float = 0f
}
