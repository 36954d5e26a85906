/*
 * Server form of the third-party auth settings in snake_case; every field is nullable and defaults
 * to null, and data_bits and data_offset are strings that must be parsed into The3rdAuthInfo's
 * integers.
 */
package com.obdevex.ringsdk.bean

data class The3rdAuthInfoResult(
    val id: Int? = null,
    val function: String? = null,
    val supplier_id: String? = null,
    val service_url: String? = null,
    val service_port: String? = null,
    val auth_key: String? = null,
    val auth_key_secret: String? = null,
    val expire_time: String? = null,
    val update_time: String? = null,
    val remote_service_url: String? = null,
    val application_id: String? = null,
    val model_no: String? = null,
    val model_id: String? = null,
    val model_name: String? = null,
    val data_bits: String? = null,
    val data_offset: String? = null,
)
