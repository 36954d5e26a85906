/*
 * Wraps a DeviceStorageState as the payload in the common callback shape of code, message and
 * data, where every field has a default.
 */
package com.obdevex.ringsdk.bean.callback

import com.obdevex.ringsdk.bean.InterfaceCommonCallbackBean
import com.obdevex.ringsdk.bean.device.DeviceStorageState

data class DeviceStorageCallbackBean(override var code: Int = 0, override var message: String ="", override var data:DeviceStorageState? = null) :
    InterfaceCommonCallbackBean<DeviceStorageState>
