package com.obdevex.ringsdk.bean

/** Device authority states from the server, 0 = authorised. */
class DeviceAuthResult {
    var ecg_state: Int = 0
    var mood_state: Int = 0
    var glu_state: Int = 0
}
