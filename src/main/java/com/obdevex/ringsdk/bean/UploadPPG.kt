/*
 * Upload reply carrying an optional measurement id, null when absent.
 */
package com.obdevex.ringsdk.bean

data class UploadPPG(val measurement_id: String? = null)
