/*
 * Maps the emotion reply: an optional item list, each item with a string timestamp, double levels
 * and text labels.
 */
package com.obdevex.ringsdk.bean

/** Upmood emotion-calculation reply. */
data class EmotionBase(val data: List<Item>? = null) {
    data class Item(
        val timestamp: String = "",
        val stress_level: Double = 0.0,
        val stress_label: String = "",
        val valence_level: Double = 0.0,
        val emotion_label: String = "",
    )
}
