/*
 * Risk reply wrapping measurement data: a progress flag and a measurement id, both with defaults.
 */
package com.obdevex.ringsdk.bean

data class RiskLevel(val measurement_data: MeasurementData = MeasurementData()) {
    data class MeasurementData(
        val completed_progress: Boolean = false,
        val measurement_id: String = "",
    )
}
