/*
 * Sport control hooks for start, pause, pursue and end, with one Boolean result each.
 */
package com.obdevex.aizo.sdk.listener

/**
 * 运动控制监听，返回是否执行成功
 */
interface AizoSportListener {
    fun start(): Boolean

    fun pause(): Boolean

    fun pursue(): Boolean

    fun end(): Boolean
}
