/*
 * One ppi entry with its timestamp, both kept as String and required at construction.
 */
package com.obdevex.ringsdk.bean.data

data class PpiItemBean(
    var timestamp: String,
    var ppi: String,
)
