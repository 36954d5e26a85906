/*
 * Keeps the SDK's persisted settings as delegated properties of one singleton. These cover app
 * identity, locale, user profile and daily goals, Bluetooth ids, device activation, and the
 * third-party authorization lists with their update times and MAC lists. Through the serialize
 * delegates, a read with nothing stored yields the default given here, and an assignment stores
 * the new value.
 */
package com.obdevex.ringsdk.base

import com.drake.serialize.serialize.serial
import com.drake.serialize.serialize.serialLazy
import com.obdevex.ringsdk.bean.ActivateInfoReq
import com.obdevex.ringsdk.bean.The3rdAuthInfo

object LocalSave {
    /**
     * Uses serial instead of serialLazy, like the three MAC lists below, so each access goes to
     * storage rather than a cached value.
     */
    @JvmStatic var btDiscoveryUuidList: MutableList<String> by serial(mutableListOf())
    @JvmStatic var btConnectId: String by serialLazy("")
    @JvmStatic var AppUid: String by serialLazy("")
    @JvmStatic var appName: String by serialLazy("SAMPLE_RINGSDK_DEMOAPP")
    @JvmStatic var appPackageName: String by serialLazy("com.example.ringsdk.demoapp")
    @JvmStatic var appVersion: String by serialLazy("v1.0.0")
    @JvmStatic var region: Int by serialLazy(1)
    @JvmStatic var country: String by serialLazy("CN")
    @JvmStatic var language: String by serialLazy("ZH")
    @JvmStatic var stepGlobal:Int by serialLazy(8000)
    @JvmStatic var caloriesGlobal:Int by serialLazy(300)
    @JvmStatic var distanceGlobal:Float by serialLazy(5000f)
    @JvmStatic var gender: Int by serialLazy(1)
    @JvmStatic var birth: String by serialLazy("2000-01")
    @JvmStatic var height: Int by serialLazy(170)
    @JvmStatic var weight: Float by serialLazy(70f)
    /**
     * Nullable, yet its default is -1 rather than null.
     */
    @JvmStatic var gluUserId: Long? by serialLazy(-1L)
    @JvmStatic var gluToken: String? by serialLazy(null)


    @JvmStatic var deviceActivate: ActivateInfoReq by serialLazy(ActivateInfoReq())

    /**
     * Each update time stays 0 until a time is assigned.
     */
    @JvmStatic var the3rdAuthInfoUpdateTime: Long by serialLazy(0L)
    @JvmStatic var ecgAuthInfoUpdateTime: Long by serialLazy(0L)
    @JvmStatic var ecgAuthInfo: MutableList<The3rdAuthInfo> by serialLazy(mutableListOf())

    @JvmStatic var gluAuthInfoUpdateTime: Long by serialLazy(0L)
    @JvmStatic var gluAuthInfo: MutableList<The3rdAuthInfo> by serialLazy(mutableListOf())

    @JvmStatic var moodAuthInfoUpdateTime: Long by serialLazy(0L)
    @JvmStatic var moodAuthInfo: MutableList<The3rdAuthInfo> by serialLazy(mutableListOf())

    @JvmStatic var ecgMacList: MutableList<String> by serial(mutableListOf())
    @JvmStatic var gluMacList: MutableList<String> by serial(mutableListOf())
    @JvmStatic var moodMacList: MutableList<String> by serial(mutableListOf())

}
