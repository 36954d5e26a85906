package com.obdevex.ringsdk.bean.data

/**
 *
 *   ppi测量结果数据数据的类
 */
data class PpiMeasureDataUpmoodRequestBean(
    var timestamp: String,
    var ppi: List<String>
)
