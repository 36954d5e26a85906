/*
 * Update reply; a missing status is null, and success defaults to false.
 */
package com.obdevex.ringsdk.bean

data class UserUpdate(val status: Status? = null) {
    data class Status(val success: Boolean = false)
}
