/*
 * Stand-in for drake's Serialize library (not served by any registry): property delegates that keep
 * each value in MMKV under the property's name, as this project calls them.
 */
package com.drake.serialize.serialize

import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Reads the store on every access. */
inline fun <reified V> serial(default: V? = null, name: String? = null, kv: MMKV? = null): ReadWriteProperty<Any, V> =
    SerialDelegate(default, V::class.java, name, kv ?: MMKV.defaultMMKV())

/** Reads the store once, then keeps the value in memory; writes go to both. */
inline fun <reified V> serialLazy(default: V? = null, name: String? = null, kv: MMKV? = null): ReadWriteProperty<Any, V> =
    SerialLazyDelegate(default, V::class.java, name, kv ?: MMKV.defaultMMKV())

open class SerialDelegate<V>(
    private val default: V?,
    @Suppress("unused") private val type: Class<V>,
    private val name: String?,
    private val kv: MMKV?
) : ReadWriteProperty<Any, V> {

    protected fun key(thisRef: Any, property: KProperty<*>) = name ?: "${thisRef.javaClass.name}.${property.name}"

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any, property: KProperty<*>): V {
        return (kv?.decode(key(thisRef, property)) ?: default) as V
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: V) {
        kv?.encode(key(thisRef, property), value)
    }
}

class SerialLazyDelegate<V>(default: V?, type: Class<V>, name: String?, kv: MMKV?) :
    SerialDelegate<V>(default, type, name, kv) {
    @Volatile
    private var cached: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any, property: KProperty<*>): V {
        if (cached === UNSET) cached = super.getValue(thisRef, property)
        return cached as V
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: V) {
        cached = value
        super.setValue(thisRef, property, value)
    }

    private companion object {
        val UNSET = Any()
    }
}
