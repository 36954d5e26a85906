/*
 * Holds the JSON and hex payload type codes and the UTF-8 charset.
 */
package com.obdevex.aizo.commend

import java.nio.charset.Charset

object BtPackageConfig {

    const val TYPE_JSON: Int = 0x0
    const val TYPE_HEX: Int = 0x1
    val CHAR_SET: Charset by lazy {
        Charset.forName("utf-8")
    }

}
