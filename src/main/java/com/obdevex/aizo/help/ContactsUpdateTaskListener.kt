/*
 * Waits on a contacts update task and resumes a coroutine with its outcome: true after onFinish,
 * false after onCancel or onError. Begin and progress events are only logged, and each override
 * calls the superclass first.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.ble.ext.alogB
import com.jieli.jl_rcsp.task.SimpleTaskListener
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class ContactsUpdateTaskListener(
    private val resumed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Boolean>
) : SimpleTaskListener() {

    override fun onBegin() {
        super.onBegin()
        alogB("开始", "更新联系人")
    }

    override fun onProgress(progress: Int) {
        super.onProgress(progress)
        alogB("进度 $progress", "更新联系人")
    }

    override fun onCancel(code: Int) {
        super.onCancel(code)
        // Only the first terminal event resumes, so a finish arriving after an error or cancel
        // still logs but leaves the result false.
        if (!resumed.element) {
            resumed.element = true
            continuation.resume(false)
        }
        alogB("取消", "更新联系人")
    }

    override fun onError(code: Int, message: String?) {
        super.onError(code, message)
        if (!resumed.element) {
            resumed.element = true
            continuation.resume(false)
        }
        alogB("失败", "更新联系人")
    }

    override fun onFinish() {
        super.onFinish()
        if (!resumed.element) {
            resumed.element = true
            continuation.resume(true)
        }
        alogB("成功", "更新联系人")
    }
}
