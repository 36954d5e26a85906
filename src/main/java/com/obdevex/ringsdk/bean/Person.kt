/*
 * Holds a user's age, gender, weight and height, each with a preset default.
 */
package com.obdevex.ringsdk.bean

data class Person(
    val age: Int = 33,
    val gender: String = "M",
    val weight: Float = 78.0f,
    val height: Int = 170
)
