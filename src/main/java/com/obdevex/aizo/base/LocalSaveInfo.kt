package com.obdevex.aizo.base

import com.drake.serialize.serialize.SerialLazyDelegate
import com.tencent.mmkv.MMKV

/**
 * Holds five string settings, each delegated to SerialLazyDelegate backed by MMKV.defaultMMKV().
 * The delegates are created when LocalSaveInfo is first accessed. If defaultMMKV() returns null at
 * that moment, an IllegalStateException is thrown, so MMKV must be set up before any property here
 * is read or written.
 */
object LocalSaveInfo {

    /**
     * 应用名称
     */
    var appName: String by SerialLazyDelegate("WATCH_SDK_DEMOAPP", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))

    /**
     * 应用包名
     */
    var appPackageName: String by SerialLazyDelegate("com.example.sdk.demoapp", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))

    /**
     * 区域标识（国家码）
     */
    var country: String by SerialLazyDelegate("", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))

    /**
     * 语言标识
     */
    var language: String by SerialLazyDelegate("", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))

    /**
     * 应用 id
     */
    var appId: String by SerialLazyDelegate("", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))

}
