/*
 * Wraps a result string, a code and an optional list of emotion models.
 */
package com.obdevex.ringsdk.bean

data class EmotionBaseModel(
    val result: String?,
    val code: Int,
    val data: List<EmotionModel>?,
)
