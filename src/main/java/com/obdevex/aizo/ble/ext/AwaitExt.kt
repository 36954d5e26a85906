package com.obdevex.aizo.ble.ext

import com.obdevex.aizo.ble.util.IAwait

/*
 * Plain forms of tryAwait / startDelay: tryAwait(startDelay(task, 300L)).
 */

suspend fun <T> tryAwait(await: IAwait<T>): T? = await.tryAwait()

fun <T> startDelay(await: IAwait<T>, delay: Long): IAwait<T> = await.startDelay(delay)
