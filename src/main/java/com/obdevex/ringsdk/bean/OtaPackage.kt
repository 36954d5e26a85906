/*
 * Describes one over-the-air update package as a Parcelable, with its target platform and model,
 * version, and download details.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Every field has a default, so an empty package can be built; packsize and publishtime stay text.
 */
@Parcelize
data class OtaPackage(
    var packname: String = "",
    var platform: String = "",
    var modelName: String = "",
    var version: String = "",
    var desc_cn: String = "",
    var desc_en: String = "",
    var type: Int = 0,
    var updatemode: Int = 0,
    var downurl: String = "",
    var packsize: String = "",
    var publishtime: String = ""
) : Parcelable
