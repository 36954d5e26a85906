/*
 * Builds a file name from the type, an underscore and the formatted time, ending in ".opus" for
 * type 1 and ".txt" otherwise.
 */
package ring.filename

import com.obdevex.ringsdk.util.TimeUtil

/**
 * 文件名生成
 */
object FileNameMaker {

    //文件名规则 类型_时间.后缀
    fun buildFileName(fileType: Int, fileTime: Long): String {
        val strTime: String = TimeUtil.getTimeStr24(fileTime, true)
        return if (fileType == 1) {
            fileType.toString() + "_" + strTime + ".opus"
        } else {
            fileType.toString() + "_" + strTime + ".txt"
        }
    }
}
