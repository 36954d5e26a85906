package com.bravotia.ring_sdk.utils

/// Shares a lazily created resource among attached leases, at most one of which owns it.
internal class EngineSession<T>(factory: () -> T) {
    class Lease

    /**
     * Created on first access, not at construction, and shared by all attached leases whether or
     * not they own it.
     */
    val resource: T by lazy(factory)
    private val lock = Any()
    private val attached = LinkedHashSet<Lease>()
    private var owner: Lease? = null

    fun attach(): Lease = synchronized(lock) {
        val lease = Lease()
        attached += lease
        lease
    }

    /// Claims ownership for an attached lease unless another lease already owns it.
    fun claim(lease: Lease): Boolean = synchronized(lock) {
        // A detached or unknown lease can never claim.
        if (lease !in attached) return@synchronized false
        val current = owner
        // Re-claiming by the current owner succeeds again.
        if (current == null || current === lease) {
            owner = lease
            true
        } else false
    }

    fun owns(lease: Lease?): Boolean = synchronized(lock) { lease != null && owner === lease && lease in attached }

    fun detach(lease: Lease, onOwnerRelease: () -> Unit) = synchronized(lock) {
        // Detaching a non-owner only removes it; the release callback runs for the owner alone.
        if (!attached.remove(lease) || owner !== lease) return@synchronized
        try {
            onOwnerRelease()
        } finally {
            // Ownership clears even if the callback throws, so another lease can claim.
            owner = null
        }
    }
}
