/*
 * One smart-touch event: its time and integer event code.
 */
package com.obdevex.ringsdk.bean

data class SmartTouchEventModel(val time: Long, val event: Int)
