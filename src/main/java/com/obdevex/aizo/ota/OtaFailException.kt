package com.obdevex.aizo.ota

/**
 * OTA 失败，errorInt 为 OtaConstant 中的错误码
 */
class OtaFailException(val errorInt: Int, message: String) : Exception(message)
