/*
 * Contract for a reply with a code, a message and a nullable typed payload.
 */
package com.obdevex.ringsdk.bean

interface InterfaceCommonCallbackBean<T> {
    var code: Int
    var message: String
    var data: T?
}
