package com.obdevex.ringsdk.bean.data

/**
 *  体温数据
 */
data class Temperature(var address:String = "",
                       var measureTime:Long = 0L,
                       var temperature:  Float = 0F,
                       var surroundings:  Float = -100F)
