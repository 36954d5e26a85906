package com.bravotia.ring_sdk.utils

/// One native channel call owns at most one structured terminal event.
internal class NativeCallDiagnostics(
    raw: Any?,
    method: String,
    private val emit: (String) -> Unit
) {
    companion object {
        /// Diagnostics bound to the current thread.
        private val scope = ThreadLocal<NativeCallDiagnostics>()
        val current: NativeCallDiagnostics? get() = scope.get()
        /// A nested queued operation must not leave its observer as the parent's active scope.
        fun <T> withScope(context: NativeCallDiagnostics?, action: () -> T): T {
            val previous = scope.get()
            // A null context clears the scope for the action instead of inheriting the parent's.
            if (context == null) scope.remove() else scope.set(context)
            return try {
                action()
            } finally {
                // Restored in finally, so a throwing action still hands the parent scope back.
                if (previous == null) scope.remove() else scope.set(previous)
            }
        }
    }

    /**
     * elapsed_ms counts from construction, not from begin().
     */
    private val started = System.nanoTime()

    private val terminal = OnceGuard<Pair<String, () -> Unit>> { (outcome, reply) ->
        report("terminal", outcome)
        reply()
    }

    /**
     * Computed once. It is empty without a UUID-shaped identity, a positive request id and a short
     * alphanumeric method name, and an empty value silences every report.
     */
    private val fields: String = run {
        val envelope = raw as? Map<*, *>
        val value = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        val identity = listOf("trace_id", "attempt_id", "session_id").mapNotNull { key ->
            val text = envelope?.get(key) as? String
            val safe = text?.takeIf(value::matches)
            safe?.let { "$key=$it" }
        }
        val requestId = (envelope?.get("channel_request_id") as? Number)?.toLong()
        val safeOperation = method.matches(Regex("[a-zA-Z0-9_]{1,48}"))
        if (identity.isEmpty() || requestId == null || requestId <= 0 || !safeOperation) "" else {
            "operation=$method channel_request_id=$requestId ${identity.joinToString(" ")}"
        }
    }

    /// Reports a queue stage for a `name#id` label; labels without a numeric id are ignored.
    fun queueStage(phase: String, label: String, outcome: String) {
        // For example "write#12" yields queue id 12, while "write" parses to null and returns.
        val queueId = label.substringAfterLast('#').toLongOrNull() ?: return
        if (fields.isEmpty()) return
        // Outcomes that are not short identifiers are logged as "error".
        val safeOutcome = outcome.takeIf { it.matches(Regex("[A-Za-z0-9_]{1,48}")) } ?: "error"
        try {
            emit("reason_code=native_queue_$phase platform=android $fields queue_id=$queueId " +
                "phase=$phase outcome=$safeOutcome elapsed_ms=${(System.nanoTime() - started) / 1_000_000}")
        } catch (_: Exception) {
        }
    }

    val diagnosticFields: String get() = fields

    private fun report(phase: String, outcome: String) {
        if (fields.isEmpty()) return
        // Emit failures are swallowed so diagnostics cannot break the call.
        try {
            emit("reason_code=native_channel_$phase platform=android $fields phase=$phase outcome=$outcome " +
                "elapsed_ms=${(System.nanoTime() - started) / 1_000_000}")
        } catch (_: Exception) {
        }
    }

    /// Reports the start of the call.
    fun begin() = report("started", "pending")

    /// Reports the terminal outcome once, then invokes the reply.
    fun finish(outcome: String, reply: () -> Unit) {
        terminal.call(outcome to reply)
    }
}
