package com.obdevex.aizo.sdk.exce

/**
 * SDK命令异常，state 为错误码（默认1）
 */
class AizoCommendException(message: String, val state: Int = 1) : Exception(message)
