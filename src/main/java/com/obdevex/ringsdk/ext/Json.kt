/*
 * Extension functions that turn values into JSON strings and parse JSON strings back into objects
 * or lists, creating a new Gson instance on every call.
 */
package com.obdevex.ringsdk.ext

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.reflect.KClass

/**
 * Object或其他任意对象 输出成为Json字符串方法
 */
inline fun <reified T> T.toJsonString(): String = Gson().toJson(this, object : TypeToken<T>() {}.type)

fun <T> T.toJsonString(typeToken: TypeToken<T>): String = Gson().toJson(this, typeToken.type)

fun <T : Any> T?.toJsonString(clazz: KClass<T>): String = Gson().toJson(this, clazz.java)

fun Any?.toJsonString(type: Type): String = Gson().toJson(this, type)

/**
 * The anonymous TypeToken subclass keeps List<T> together with its element type, so elements are
 * built as T instead of generic maps.
 */
inline fun <reified T> String.toJsonArray(): List<T> {
    return Gson().fromJson(this, object : TypeToken<List<T>>() {}.type)
}

/**
 * Json字符串用于将object对象翻译输出
 */
inline fun <reified T> String.toJsonObject(): T = Gson().fromJson(this, object : TypeToken<T>() {}.type)
