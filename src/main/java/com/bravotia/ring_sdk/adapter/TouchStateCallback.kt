/*
 * Converts the SDK's smart-touch mode reply into a map for the guard, converting the touch mode
 * through adapter.androidTouchModeToDart.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.bean.DeviceSmartTouchMode
import com.obdevex.ringsdk.callback.DeviceSmartTouchModeCallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.Result

internal class TouchStateCallback(
    private val guard: OnceGuard<Result<Map<String, Any?>>>,
    private val adapter: AndroidRingSDKAdapter,
) : DeviceSmartTouchModeCallback {
    override fun deviceSmartTouch(bean: DeviceSmartTouchMode) {
        // Both flags are true only when touchAppSwitch equals 1, so they always carry the same
        // value.
        guard.call(
            Result.success(
                mapOf(
                    "currentMode" to adapter.androidTouchModeToDart(bean.touchMode),
                    // isModeEnabled 与 isTouchEnabled 都取 touchAppSwitch
                    "isModeEnabled" to (bean.touchAppSwitch == 1),
                    "isTouchEnabled" to (bean.touchAppSwitch == 1),
                ),
            ),
        )
    }
}
