package com.obdevex.ringsdk.score

import com.obdevex.ringsdk.base.LocalSave

/**
 * 由步数估算距离和卡路里, 使用 LocalSave 中的用户身高(cm)和体重(kg)
 */
object SportAlgorithm {

    /** 步长系数: 步长 ≈ 身高 × 0.415 */
    private const val STRIDE_FACTOR = 0.415f

    /** 步行能耗系数: kcal ≈ 体重(kg) × 距离(km) × 1.036 */
    private const val WALK_KCAL_FACTOR = 1.036f

    /**
     * @return 距离, 单位米
     */
    fun Step2Distance(steps: Int): Float {
        return steps * LocalSave.height * STRIDE_FACTOR / 100f
    }

    /**
     * @return 卡路里, 单位千卡
     */
    fun Step2Calorie(steps: Int): Float {
        return LocalSave.weight * (Step2Distance(steps) / 1000f) * WALK_KCAL_FACTOR
    }
}
