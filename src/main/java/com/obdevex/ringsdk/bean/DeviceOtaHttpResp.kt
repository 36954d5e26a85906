/*
 * Maps the OTA query reply: a count of new packages plus an optional list of package entries, with
 * every field defaulting to zero, an empty string or null.
 */
package com.obdevex.ringsdk.bean

/** OTA query reply (cmd=getwatchupdateotapacks). */
data class DeviceOtaHttpResp(
    val newotapacknum: Int = 0,
    val otapacks: List<OtaPack>? = null,
) {
    /**
     * One package entry; packsize and publishtime are kept as strings, not numbers.
     */
    data class OtaPack(
        val packname: String = "",
        val sysplatform: String = "",
        val modelname: String = "",
        val version: String = "",
        val desc_cn: String = "",
        val desc_en: String = "",
        val type: Int = 0,
        val updatemode: Int = 0,
        val downloadurl: String = "",
        val packsize: String = "",
        val publishtime: String = "",
    )
}
