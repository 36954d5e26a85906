/*
 * Holds one body composition result as plain mutable fields, each starting at zero or an empty
 * string until set; no field is derived from another here, so each one must be filled on its own.
 */
package com.obdevex.ringsdk.bean

/** One body composition record (3702). */
class BodyFat {
    var address: String = ""
    var dateTime: Long = 0L
    var measureTime: Long = 0L
    var bodyfat: Float = 0f
    var fatFreeMass: Float = 0f
    var bmi: Float = 0f
    var bodyfatRate: Float = 0f
    var slm: Float = 0f
    var smm: Float = 0f
    var moisture: Float = 0f
    var moistureRatio: Float = 0f
    var protein: Float = 0f
    var proteinPercent: Float = 0f
    var bmc: Float = 0f
    var bmcPercent: Float = 0f
    var standardWeight: Float = 0f
    var bmr: Float = 0f
    var gender: Int = 0
    var age: Int = 0
    var height: Int = 0
    var weight: Float = 0f
}
