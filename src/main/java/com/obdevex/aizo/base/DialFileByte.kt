package com.obdevex.aizo.base

/**
 * 一个表盘文件分包后的内容：文件字节数、文件类型（1 表盘，2 资源，3 单文件）、分包列表
 */
data class DialFileByte(
    val byteSize: Int,
    val fileHexType: Int,
    val byteList: List<ByteArray>
)
