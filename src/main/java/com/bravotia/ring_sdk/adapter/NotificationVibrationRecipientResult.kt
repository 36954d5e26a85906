/*
 * Turns a method channel reply into a boolean completion. It is true only when the reply is
 * exactly true and the adapter confirms that this attempt and target still own the session; errors
 * and unimplemented calls report false.
 */
package com.bravotia.ring_sdk.adapter

import io.flutter.plugin.common.MethodChannel

internal class NotificationVibrationRecipientResult(
    private val completion: (Boolean) -> Unit,
    private val adapter: AndroidRingSDKAdapter,
    private val attempt: Int,
    private val target: String?,
) : MethodChannel.Result {
    override fun success(result: Any?) = completion(
        result == true &&
            AndroidRingSDKAdapter.requestNotificationVibrationOwnsSession(
                adapter,
                attempt,
                target,
            ),
    )

    override fun error(code: String, message: String?, details: Any?) = completion(false)

    override fun notImplemented() = completion(false)
}
