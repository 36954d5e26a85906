package com.obdevex.aizo.util.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * 计数器：initialDelay 之后每隔 period 计数一次（从 start 数到 end），每次计数回调 subscribe，
 * 数到 end 时回调 finish。stop(true) 也会回调 finish。
 */
class Interval(
    private val end: Long,
    private val period: Long,
    private val unit: TimeUnit,
    private val start: Long = 0,
    private val initialDelay: Long = 0
) {
    private val subscribeList = mutableListOf<(Long) -> Unit>()
    private val finishList = mutableListOf<(Long) -> Unit>()
    private var scope: CoroutineScope? = null
    private var job: Job? = null
    @Volatile
    private var count = start

    fun subscribe(block: (Long) -> Unit): Interval {
        subscribeList.add(block)
        return this
    }

    fun finish(block: (Long) -> Unit): Interval {
        finishList.add(block)
        return this
    }

    fun start(): Interval {
        if (job != null) return this
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = s
        count = start
        job = s.launch {
            delay(unit.toMillis(initialDelay))
            while (isActive) {
                subscribeList.forEach { it.invoke(count) }
                if (count >= end) {
                    finishList.forEach { it.invoke(count) }
                    cancel()
                    break
                }
                count++
                delay(unit.toMillis(period))
            }
        }
        return this
    }

    fun stop(finish: Boolean) {
        scope?.cancel()
        scope = null
        job = null
        if (finish) finishList.forEach { it.invoke(count) }
    }
}
