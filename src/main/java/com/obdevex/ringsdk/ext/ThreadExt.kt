/*
 * Helpers that move work off or onto threads: two wrap ThreadUtils IO pool tasks with failure and
 * success callbacks, two post to lazily created handler objects, and one cancels the IO pool.
 */
package com.obdevex.ringsdk.ext

import com.blankj.utilcode.util.ThreadUtils

//主线程发送消息记录
private val mainHandler: MainHandler by lazy {
    MainHandler()
}

private val threadHandler: AppThreadHandler by lazy {
    AppThreadHandler()
}

/**
 * 执行Io线程程序任务
 */
fun runIoThread(
        throwable: (Throwable) -> Unit = {},
        onSuccess: () -> Unit = {},
        ioAction: () -> Unit) {
    ThreadUtils.executeByIo(object : ThreadUtils.Task<Any?>() {
        // Returns null because the task has no result, and onSuccess ignores it.
        override fun doInBackground(): Any? {
            ioAction.invoke()
            return null
        }
        override fun onSuccess(result: Any?) {
            onSuccess()
        }
        // Exceptions thrown by ioAction arrive here instead of propagating, and the default
        // callback discards them.
        override fun onFail(t: Throwable) {
            throwable(t)
        }

        override fun onCancel() {

        }
    })
}

/**
 * 执行Io线程携带返回值
 */
fun <T> runIoWithData(
        throwable: (Throwable) -> Unit = {},
        onSuccess: (T) -> Unit = {},
        ioAction: () -> T) {
    ThreadUtils.executeByIo(object : ThreadUtils.Task<T>() {
        override fun doInBackground(): T {
            return ioAction.invoke()
        }

        override fun onSuccess(result: T) {
            onSuccess(result)
        }

        override fun onFail(t: Throwable) {
            throwable(t)
        }

        override fun onCancel() {
        }
    })
}

/**
 * 执行IO的线程数据
 */
fun runSingleIo(ioAction: () -> Unit): Boolean {
    return threadHandler.post {
        ioAction()
    }
}

/**
 * 执行主线程任务 发送至主线程
 */
fun runMainThread(mainAction: () -> Unit): Boolean {
    return mainHandler.post {
        mainAction()
    }
}

/**
 * 结束所有IO线程任务
 */
fun cancelAllIo() {
    // Cancels the tasks ThreadUtils tracks for its IO pool, which is where runIoThread and
    // runIoWithData submit their work.
    ThreadUtils.cancel(ThreadUtils.getIoPool())
}
