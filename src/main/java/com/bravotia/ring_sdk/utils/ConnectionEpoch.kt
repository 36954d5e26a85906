package com.bravotia.ring_sdk.utils

/// Separates the newest public connection intent from terminal-owned link effects.
internal class ConnectionEpoch {
    private val lock = Any()
    /**
     * The generation that permits() compares against. Every change to the command state bumps it,
     * so earlier observations stop matching.
     */
    private var value = 0
    private var intent = 0
    private var commandsAllowed = true
    private var automaticRecoveryAllowed = true

    /// A new public attempt supersedes the entire older intent family.
    val currentIntent get() = synchronized(lock) { intent }
    val current get() = synchronized(lock) { value }

    /// Begin a new link generation and intent.
    fun advance() = synchronized(lock) {
        value += 1
        intent += 1
        automaticRecoveryAllowed = true
        commandsAllowed = true
    }

    /// Link loss merely fences native work but preserves the requested connection intent.
    fun observeLinkLoss() = synchronized(lock) {
        // Only the first loss bumps the generation. Repeated loss reports while commands are
        // already fenced keep the same value.
        if (commandsAllowed) value += 1
        commandsAllowed = false
    }

    /// User disconnect revokes recovery and supersedes all older public requests.
    fun revoke() = synchronized(lock) {
        value += 1
        intent += 1
        automaticRecoveryAllowed = false
        commandsAllowed = false
    }

    /// A newly restored link can accept recovery commands without changing the current intent.
    fun observeLinkReady() = synchronized(lock) {
        // After revoke() recovery is disallowed, so a restored link stays fenced until advance().
        if (automaticRecoveryAllowed && !commandsAllowed) {
            value += 1
            commandsAllowed = true
        }
    }

    /**
     * Both checks are needed. For example, work observed at 3 is refused after a loss (4) and
     * still refused after the link is ready again (5).
     */
    fun permits(observed: Int) = synchronized(lock) { commandsAllowed && observed == value }
}
