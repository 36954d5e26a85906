/*
 * Third-party service auth settings with typed values: dataBits and dataOffset are integers here,
 * while The3rdAuthInfoResult carries them as nullable strings.
 */
package com.obdevex.ringsdk.bean

data class The3rdAuthInfo(
    val function: String,
    val supplierId: String,
    val serviceUrl: String,
    val servicePort: String,
    val authKey: String,
    val authKeySecret: String,
    val expireTime: String,
    val updateTime: String,
    val remoteServiceUrl: String,
    val applicationId: String,
    val modelNo: String,
    val modelId: String,
    val modelName: String,
    val dataBits: Int,
    val dataOffset: Int,
)
