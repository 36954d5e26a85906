package com.obdevex.ringsdk.bean.data

/**
 * 实时压力
 */
data class Stress(var address:String = "",
                 var measureTime:Long = 0L,
                 var stress: Int = 0)
