/*
 * Reports battery level and working mode from the SDK's power-state callback as a map, delivered
 * through a guard that the caller holds in a shared reference.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.battery.PowerState
import com.obdevex.ringsdk.callback.PowerStateCallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.Result
import kotlin.jvm.internal.Ref

internal class BatteryStateCallback(
    private val adapter: AndroidRingSDKAdapter,
    private val guardRef: Ref.ObjectRef<OnceGuard<Result<Map<String, Any?>>>>,
) : PowerStateCallback {
    override fun result(bean: PowerState) {
        val level = bean.electricity  // 电量取 electricity 字段
        val chargingState = bean.workingMode  // 使用 workingMode 作为充电状态
        val result = (
            mapOf(
                "level" to level,
                "chargingState" to chargingState,
            ) as Map<String, Any>
        )
        // The guard is read inside the posted block, so it only has to be stored in guardRef by
        // the time that block runs; if it is still null, the throw mirrors an unset lateinit.
        adapter.mainHandler.post {
            val guard = guardRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property guard has not been initialized")
            guard.call(Result.success(result))
        }
    }
}
