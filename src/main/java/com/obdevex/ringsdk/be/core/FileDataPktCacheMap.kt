/*
 * Keeps one thread-safe map from Int keys to RawDataPktMc packets, created on first use and shared
 * by the whole module.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.ringsdk.bean.RawDataPktMc

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

internal val fileDataPktCacheMap:ConcurrentHashMap<Int,RawDataPktMc> by lazy {
    ConcurrentHashMap(HashMap<Int,RawDataPktMc>())
}
