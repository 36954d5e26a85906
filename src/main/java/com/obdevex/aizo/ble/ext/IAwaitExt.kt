package com.obdevex.aizo.ble.ext

import com.obdevex.aizo.ble.util.IAwait
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Awaits, giving null instead of throwing. */
suspend fun <T> IAwait<T>.tryAwait(): T? = try {
    await()
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    e.alog()
    null
}

/** Waits delay ms before the task runs. */
fun <T> IAwait<T>.startDelay(delay: Long): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T {
        delay(delay)
        return this@startDelay.await()
    }
}

/** On failure (not cancellation) gives map(error) instead. */
fun <T> IAwait<T>.onErrorReturn(map: (Throwable) -> T): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T = try {
        this@onErrorReturn.await()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        map(e)
    }
}

/**
 * Awaits up to times times, period ms apart, until test accepts the result (a failure counts as
 * null). Gives the accepted result, else the last one.
 */
suspend fun <T> IAwait<T>.tryRepeatT(times: Long, period: Long = 0L, test: (T?) -> Boolean): T? {
    var result: T? = null
    for (i in 0 until times) {
        if (i > 0 && period > 0) delay(period)
        result = tryAwait()
        if (test(result)) return result
    }
    return result
}
