// Stand-in for the base library's Validate (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.os.Looper

/** Argument and state checks that return the checked value. */
object Validate {

    /** @throws NullPointerException if [value] is null */
    @JvmStatic
    @JvmOverloads
    fun <T> checkNotNull(value: T?, message: String? = null): T =
        value ?: throw NullPointerException(message ?: "Value must not be null.")

    /** @throws IllegalStateException if [condition] is false */
    @JvmStatic
    @JvmOverloads
    fun checkState(condition: Boolean, message: String? = null) {
        if (!condition) throw IllegalStateException(message ?: "Invalid state.")
    }

    /** @throws IllegalArgumentException if [condition] is false */
    @JvmStatic
    @JvmOverloads
    fun checkArgument(condition: Boolean, message: String? = null) {
        if (!condition) throw IllegalArgumentException(message ?: "Invalid argument.")
    }

    /** @throws IllegalArgumentException if [value] is null or blank */
    @JvmStatic
    @JvmOverloads
    fun checkStringNotBlank(value: String?, message: String? = null): String {
        if (value.isNullOrBlank()) throw IllegalArgumentException(message ?: "String must not be blank.")
        return value
    }

    /** @throws IllegalArgumentException if [collection] is null or empty */
    @JvmStatic
    fun <C : Collection<*>> checkCollectionNotEmpty(collection: C?, name: String): C {
        if (collection.isNullOrEmpty()) throw IllegalArgumentException("$name must not be empty.")
        return collection
    }

    /** @throws IllegalArgumentException if [map] is null or empty */
    @JvmStatic
    fun <M : Map<*, *>> checkMapNotEmpty(map: M?, name: String): M {
        if (map.isNullOrEmpty()) throw IllegalArgumentException("$name must not be empty.")
        return map
    }

    /** @throws IllegalArgumentException unless [value] > [min] */
    @JvmStatic
    fun checkGreaterThan(value: Number, min: Number, message: String?): Number {
        if (value.toDouble() <= min.toDouble()) throw IllegalArgumentException(message ?: "$value must be greater than $min.")
        return value
    }

    @JvmStatic
    @JvmOverloads
    fun checkMainThread(message: String? = null) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException(message ?: "Must be called on the main thread.")
        }
    }

    @JvmStatic
    @JvmOverloads
    fun checkNotMainThread(message: String? = null) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException(message ?: "Must not be called on the main thread.")
        }
    }
}
