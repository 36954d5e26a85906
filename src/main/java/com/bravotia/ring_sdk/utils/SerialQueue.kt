package com.bravotia.ring_sdk.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * SerialQueue — enforces a strict globally-serial operation queue:
 *
 *   • One active operation at a time — no two can overlap
 *   • No idle-poll competition — push API (enqueueIfIdle) lets callers ask
 *     "run once if nothing else is active"
 *   • Single watchdog per operation (timeout runnable tied to op, not per-await)
 *
 * Thread safety: pending and active state are guarded by a lock; operation bodies
 * run on a dedicated worker thread. Results are posted back to the main thread as Flutter requires.
 */
class SerialQueue {

    companion object {
        /**
         * One process-wide instance, so every caller shares a single serial order.
         */
        val shared = SerialQueue()
        private const val TAG = "RingSDK.Queue"
    }

    private class Operation(
        val label: String,
        val result: MethodChannel.Result,
        val timeoutMs: Long,
        val isAdmitted: () -> Boolean,
        val onTimeout: () -> Unit = {},
        val timeoutCode: String = "TIMEOUT",
        val body: ((Any?) -> Unit) -> Unit,
    ) {
        var startedAtNanos: Long = 0L
        var timeout: Runnable? = null
        // Captured at enqueue time, then restored around the body on the worker thread.
        val diagnostics: NativeCallDiagnostics? = NativeCallDiagnostics.current
        // The single terminal gate: completion, timeout and cancel race to set it, and only the
        // first delivers a result.
        val finished = AtomicBoolean(false)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    // Dedicated worker thread that runs operation bodies
    private val workerThread = HandlerThread("RingSDK-BLE-Worker").also { it.start() }
    private val workerHandler = Handler(workerThread.looper)

    private val pending = LinkedList<Operation>()
    private var active: Operation? = null
    private val lock = Any()                          // guards pending + active
    private val opCounter = AtomicInteger(0)
    private val dispatching = ThreadLocal<Operation>()
    private var dispatchPauseDepth = 0
    @Volatile
    private var admissionFactory: () -> () -> Boolean = { { true } }

    fun setAdmissionFactory(factory: () -> () -> Boolean) { admissionFactory = factory }

    fun <T> withDispatchPaused(action: () -> T): T {
        // A counter, so pauses can nest. The active operation keeps running; only new dispatch
        // waits.
        synchronized(lock) { dispatchPauseDepth += 1 }
        try { return action() } finally {
            synchronized(lock) { dispatchPauseDepth -= 1 }
            // Runs anything enqueued during the pause once the last pause ends.
            executeNext()
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    /**
     * Enqueue a discrete one-shot operation. Runs after the currently active
     * operation completes (if any). Never polls.
     *
     * @param timeoutMs  Watchdog timeout — fixed, not extended by progress.
     * @param label      Human-readable tag for log/cancel matching.
     * @param first      When true, the operation is placed at the FRONT of the
     *                   pending queue.
     * @param result     MethodChannel.Result — success/error are always posted on main thread.
     * @param operation  Operation body. Must call [onComplete] exactly once on any thread.
     */
    fun enqueue(
        timeoutMs: Long = 30_000,
        label: String = "",
        first: Boolean = false,
        result: MethodChannel.Result,
        onTimeout: () -> Unit = {},
        timeoutCode: String = "TIMEOUT",
        operation: (onComplete: (Any?) -> Unit) -> Unit,
    ) {
        // The guard is taken now, so admission reflects the state at enqueue time. Labels get a
        // unique suffix, for example "sync#7".
        val op = Operation(
            "$label#${opCounter.incrementAndGet()}",
            result,
            timeoutMs,
            admissionFactory(),
            onTimeout,
            timeoutCode,
            operation,
        )
        synchronized(lock) {
            // Jumps ahead of pending work but never preempts the active operation.
            if (first) pending.addFirst(op) else pending.addLast(op)
            Log.d(TAG, "ENQUEUE ${op.label} pending=${pending.size}")
        }
        executeNext()
    }

    /**
     * Enqueue an operation only when the queue is idle (not paused, nothing
     * active or pending). Returns false when the operation was not enqueued.
     */
    fun enqueueIfIdle(
        timeoutMs: Long = 8_000,
        label: String = "idle",
        result: MethodChannel.Result? = null,
        operation: (onComplete: (Any?) -> Unit) -> Unit,
    ): Boolean {
        synchronized(lock) {
            // All three checks and the add share one lock, so two concurrent idle callers cannot
            // both enqueue.
            if (dispatchPauseDepth > 0 || active != null || pending.isNotEmpty()) return false
            pending.add(Operation(
                "$label#${opCounter.incrementAndGet()}",
                result ?: object : MethodChannel.Result {
                    override fun success(value: Any?) = Unit
                    override fun error(code: String, message: String?, details: Any?) = Unit
                    override fun notImplemented() = Unit
                },
                timeoutMs,
                admissionFactory(),
                body = operation,
            ))
        }
        executeNext()
        return true
    }

    /** Returns a guard for the operation currently executing on this thread, or one that is always false when none is. */
    fun captureContinuation(): () -> Boolean {
        // Outside a body running on this thread there is no owner, so the guard is always false.
        val owner = dispatching.get() ?: return { false }
        return {
            synchronized(lock) {
                // Goes false once the owner finishes, is no longer active, or dispatch is paused.
                // Admission is checked outside the lock.
                dispatchPauseDepth == 0 && active === owner && !owner.finished.get()
            } && owner.isAdmitted()
        }
    }

    // ── Cancellation ──────────────────────────────────────────────────────

    fun cancelAll(code: String, message: String) {
        cancelMatching(code, message) { true }
    }

    /**
     * Cancel the active and pending operations whose label starts with
     * [onlyLabel]. Returns the number of operations cancelled.
     */
    fun cancelActive(code: String, message: String, onlyLabel: String): Int {
        val result = cancelAllByLabel(code, message, onlyLabel)
        // For example, two pending plus the active one gives 3.
        return result.pendingCleared + if (result.activeCancelled) 1 else 0
    }

    fun cancelAllByLabel(code: String, message: String, label: String): CancelAllResult =
        cancelMatching(code, message) { it.label.startsWith(label) }

    private fun cancelMatching(
        code: String,
        message: String,
        matches: (Operation) -> Boolean,
    ): CancelAllResult {
        // Chosen under the lock but finished outside it, because finish takes the lock and may
        // start the next operation. Prefix match: "sync" also matches "syncAll#4".
        val (cleared, current) = synchronized(lock) {
            val cleared = pending.filter(matches)
            pending.removeAll(cleared.toSet())
            val current = active?.takeIf(matches)
            cleared to current
        }
        val error = FlutterError(code, message)
        cleared.forEach { finish(it, error) }
        // True only if this cancel won the race. An active operation that completed concurrently
        // is not counted.
        val activeCancelled = current?.let { finish(it, error) } == true
        Log.d(TAG, "CANCEL code=$code active=$activeCancelled pending=${cleared.size}")
        return CancelAllResult(activeCancelled, cleared.size, activeCancelled || cleared.isNotEmpty())
    }

    private fun finish(op: Operation, value: Any?): Boolean {
        val wasActive = synchronized(lock) {
            // A second finish for the same operation returns false and delivers nothing.
            if (!op.finished.compareAndSet(false, true)) return false
            val wasActive = active === op
            if (wasActive) active = null
            wasActive
        }
        // Zero start means it was cancelled while pending, so elapsed is reported as 0.
        val elapsed = if (op.startedAtNanos == 0L) 0L else (System.nanoTime() - op.startedAtNanos) / 1_000_000
        val outcome = if (value is FlutterError) value.code else "success"
        op.diagnostics?.queueStage("terminal", op.label, outcome)
        Log.d(TAG, "DONE ${op.label} outcome=$outcome elapsedMs=$elapsed")
        op.timeout?.let(mainHandler::removeCallbacks)

        // Commit final state first, then deliver the result at the platform boundary.
        mainHandler.post {
            try {
                when (value) {
                    is FlutterError -> op.result.error(value.code, value.message, value.details)
                    else            -> op.result.success(value)
                }
            } catch (e: Exception) {
                // The result recipient may no longer be reachable. No retry occurs.
                Log.w(TAG, "Result recipient unavailable for ${op.label}")
            }
        }

        // Only finishing the active operation frees the slot; clearing pending ones changes
        // nothing.
        if (wasActive) executeNext()
        return true
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private fun executeNext() {
        val op = synchronized(lock) {
            if (dispatchPauseDepth > 0) return
            if (active != null) return
            if (pending.isEmpty()) return
            val next = pending.removeFirst()
            active = next
            next.startedAtNanos = System.nanoTime()
            // Timeout is bound to THIS operation, not to any inner await
            next.timeout = Runnable {
                // Skipped when completion already won. The error still goes through finish.
                if (!next.finished.get()) next.onTimeout()
                finish(next, FlutterError(
                    next.timeoutCode,
                    "Operation timed out after ${next.timeoutMs / 1000}s",
                ))
            }
            next
        }
        Log.d(TAG, "EXEC ${op.label} timeoutMs=${op.timeoutMs}")
        // The watchdog starts at dispatch, so time spent waiting in pending does not count.
        mainHandler.postDelayed(op.timeout!!, op.timeoutMs)

        // Execute the body on the worker thread
        workerHandler.post {
            // It may have been cancelled or timed out between post and run.
            if (op.finished.get()) return@post
            try {
                // Checked at run time, so commands queued for a replaced session fail instead of
                // running.
                if (!op.isAdmitted()) {
                    finish(op, FlutterError("SESSION_SUPERSEDED", "Queued command belongs to an inactive session"))
                    return@post
                }
                dispatching.set(op)
                try {
                    op.diagnostics?.queueStage("started", op.label, "pending")
                    NativeCallDiagnostics.withScope(op.diagnostics) {
                        op.body { value -> finish(op, value) }
                    }
                } finally {
                    // Cleared so later bodies on this worker are not taken for this owner.
                    dispatching.remove()
                }
            } catch (e: Exception) {
                finish(op, FlutterError(
                    "OPERATION_ERR",
                    "Native operation failed",
                ))
            }
        }
    }
}
