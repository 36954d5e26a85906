/*
 * Open holder of an overridable name and integer value, with defaults.
 */
package com.obdevex.aizo.bean

open class ChartSetData(open var name: String = "UTF-8", open var value:Int = 0x03)
