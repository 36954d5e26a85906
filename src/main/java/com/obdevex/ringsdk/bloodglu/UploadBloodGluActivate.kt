/*
 * Uploads the stored device activation record under the glucose command type;
 * DeviceManager.watchAbout must already be set.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.util.ActivateManager

internal suspend fun uploadBloodGluActivate() {
    ActivateManager.uploadActivate(
        DeviceManager.watchAbout!!,
        LocalSave.deviceActivate,
        ActivateManager.ACTIVATE_TYPE_GLU_CMD
    )
}
