/*
 * A Throwable that carries an integer error code alongside its message and cause.
 */
package com.obdevex.aizo.help

class DialThrowable(val errorCode: Int, detailMessage: String?, cause: Throwable?) : Throwable(detailMessage,cause)
