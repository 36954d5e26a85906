package com.obdevex.aizo.util

import java.io.File

object FileUtil {

    fun isFileExists(path: String?): Boolean {
        return !path.isNullOrBlank() && File(path).exists()
    }

    /**
     * 目录下的文件（不递归），不是目录时返回空列表
     */
    fun listFilesInDir(path: String?): List<File> {
        if (path.isNullOrBlank()) return emptyList()
        return File(path).listFiles()?.toList() ?: emptyList()
    }
}
