package com.obdevex.ringsdk.bean

/** upgradable: 1 a newer package exists, 0 none. */
class DeviceOtaInfo {
    var upgradable: Int = 0
    val otaPackageList: MutableList<OtaPackage> = mutableListOf()
}
