package com.obdevex.ringsdk.be

/**
 * 保留两位小数（日志输出用）
 */
fun Double.fmt(): String = String.format("%.2f", this)
