/*
 * Decides whether to adopt a requested connection identity. A non-empty server or transport
 * identity, or an existing binding, is kept and yields no replacement. Otherwise the request must
 * be 32 hex digits or a hyphenated UUID, normalized to 32 digits.
 */
package com.bravotia.ring_sdk.utils

/// Connection identity crosses several components. Empty strings are legacy "no value" markers;
/// an existing identity is always preserved.
internal object ConnectionIdentityPolicy {
    class Decision(val replacement: String?, val reason: String)

    fun select(
        requested: String,
        serverIdentity: String,
        transportIdentity: String,
        hasBindingOrConnection: Boolean,
    ): Decision {
        val server = serverIdentity
        val transport = transportIdentity
        if (server.isNotEmpty() || transport.isNotEmpty()) {
            // Mismatched non-empty layers are still both kept; only the reason differs.
            val reason = if (server != transport) "bt_identity_legacy_layers_preserved"
            else "bt_identity_existing_preserved"
            return Decision(null, reason)
        }
        /**
         * Both identities are empty but a binding exists, so the empty value is kept.
         */
        if (hasBindingOrConnection) return Decision(null, "bt_identity_legacy_empty_preserved")

        val value = requested
        val compact = Regex("[0-9A-Fa-f]{32}")
        val uuid = Regex(
            "[0-9A-Fa-f]{8}(-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}"
        )
        return when {
            compact.matches(value) -> Decision(value, "bt_identity_new_selected")
            // The 8-4-4-4-12 form becomes 32 compact digits with letter case unchanged.
            uuid.matches(value) -> Decision(value.replace("-", ""), "bt_identity_new_selected")
            else -> throw IllegalArgumentException("bt_identity_invalid_new_identity")
        }
    }
}
