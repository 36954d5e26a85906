/*
 * Ring stand-in: one part of the fake ring's behaviour. Each part keeps its own state and answers the
 * commands it knows (returns true), replying through FakeRing.notify.
 */
package standin.ring

interface RingFeature {
    fun onCommand(p: ByteArray): Boolean

    companion object {
        /** Every part of the ring, in the order they are asked. */
        fun all(ring: FakeRing): List<RingFeature> = listOf(AlarmFeature(ring), VibrationSettingsFeature(ring), TouchFeature(ring), SosFeature(ring), DeviceInfoFeature(ring), DeviceSetFeature(ring), VibrationExperienceFeature(ring), SportFeature(ring), SettingsFeature(ring), MeasureFeature(ring), HealthRecordsFeature(ring), SleepFeature(ring), VoiceRecorderFeature(ring), EmotionFeature(ring), OtaFeature(ring))
    }
}
