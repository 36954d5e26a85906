package com.obdevex.ringsdk.emotion

/**
 * Upmood 情绪分析结果换算为 App 使用的数值
 * 压力 0-100, 情绪(愉悦度) 0-100(50 为中性), 情绪等级 1-5, 疲劳值 0-100, 疲劳等级 1-4
 */
object MoodAlgorithm {

    /**
     * 愉悦度 -1..1 线性换算到 0..100; 大于 1 的值视为已是百分数
     */
    fun UpmoodValenceMap(valence: Double): Int {
        val value = if (valence > 1.0) valence else (valence + 1.0) * 50.0
        return value.coerceIn(0.0, 100.0).toInt()
    }

    /**
     * 压力 0..1 换算到 0..100; 大于 1 的值视为已是百分数
     */
    fun UpmoodStressMap(stress: Double): Int {
        val value = if (stress > 1.0) stress else stress * 100.0
        return value.coerceIn(0.0, 100.0).toInt()
    }

    /**
     * 情绪标签 -> 等级: 1 很消极, 2 消极, 3 平静, 4 积极, 5 很积极
     */
    fun emotionLabel2EmotionLevel(label: String): Int {
        return when (label.trim().lowercase()) {
            "angry", "anxious", "stressed", "fear", "unpleasant" -> 1
            "sad", "tired", "bored", "depressed" -> 2
            "happy", "excited", "joyful", "elated" -> 5
            "relaxed", "pleasant", "content", "satisfied" -> 4
            else -> 3
        }
    }

    /**
     * 疲劳值: 压力越高、愉悦度越低越疲劳
     */
    fun calcuFatigue(stress: Double, feelingValue: Int): Int {
        val fatigue = 0.6 * UpmoodStressMap(stress) + 0.4 * (100 - feelingValue.coerceIn(0, 100))
        return fatigue.toInt().coerceIn(0, 100)
    }

    /**
     * 疲劳等级: 1 轻, 2 中, 3 重, 4 很重
     */
    fun fatigue2FatigueLevel(fatigue: Int): Int {
        return when {
            fatigue < 30 -> 1
            fatigue < 60 -> 2
            fatigue < 80 -> 3
            else -> 4
        }
    }
}
