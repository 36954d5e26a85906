/*
 * Integer codes for image file formats, 1 to 7, with 0 meaning unknown.
 */
package com.obdevex.aizo.bean

/**
 * 图片文件类型
 */
object ImageType {
    const val TYPE_UNKNOW = 0
    const val TYPE_JPG = 1
    const val TYPE_PNG = 2
    const val TYPE_GIF = 3
    const val TYPE_TIFF = 4
    const val TYPE_BMP = 5
    const val TYPE_WEBP = 6
    const val TYPE_ICO = 7
}
