/*
 * Stand-in for the emotion analysis server (emotion/EmotionHttp, POST {service_url}api/v6/algoppi/emotion-calculation):
 * for each PPI series it is sent (ms between beats) it computes stress from the beat-to-beat variability (RMSSD:
 * 1 at 10 ms and below, 0 at 100 ms and above, on a log scale), valence from the overall variability (SDNN:
 * -1 at 0 ms, 0 at 50 ms, 1 at 100 ms) and a label from the two. Only the MOOD key that the third-party auth
 * stand-in issued is accepted (HTTP 401 otherwise).
 */
package standin.servers

import com.google.gson.JsonParser
import kotlin.math.ln
import kotlin.math.sqrt

class EmotionServer(private val auth: ThirdPartyAuthServer) : StandInServer() {
    override fun answer(request: Map<String, Any?>): Answer {
        if (request["api_key"] != auth.keys["MOOD"]) return Answer(401, mapOf("message" to "invalid api_key"))
        val series = JsonParser.parseString(request["ppi"] as? String ?: "[]").asJsonArray.map { it.asJsonObject }
        val data = series.mapNotNull { one ->
            val beats = one.getAsJsonArray("ppi").mapNotNull { it.asString.toDoubleOrNull() }.filter { it in 250.0..2000.0 }
            if (beats.size < 3) return@mapNotNull null
            val rmssd = sqrt(beats.zipWithNext { a, b -> (b - a) * (b - a) }.average())
            val mean = beats.average()
            val sdnn = sqrt(beats.map { (it - mean) * (it - mean) }.average())
            val stress = ((ln(100.0) - ln(rmssd.coerceAtLeast(1.0))) / ln(10.0)).coerceIn(0.0, 1.0)
            val valence = ((sdnn - 50.0) / 50.0).coerceIn(-1.0, 1.0)
            mapOf(
                "timestamp" to one.get("timestamp").asString,
                "stress_level" to stress,
                "stress_label" to if (stress < 0.33) "low" else if (stress < 0.66) "medium" else "high",
                "valence_level" to valence,
                "emotion_label" to when {
                    valence in -0.2..0.2 -> "neutral"
                    stress >= 0.5 -> if (valence > 0) "excited" else "stressed"
                    else -> if (valence > 0) "relaxed" else "tired"
                }
            )
        }
        return Answer(200, mapOf("data" to data))
    }
}
