/*
 * Turns a type code into a native ad kind, ignoring case; any code that matches no entry, null
 * included, yields NONE.
 */
package com.naver.gfpsdk.internal

internal enum class NativeAdType(val typeName: String) {

    NONE(""),
    NATIVE_NORMAL("NN"),
    NATIVE_SIMPLE("NS");

    companion object {

        fun findByTypeName(name: String?): NativeAdType {
            return values().find { value ->
                value.typeName.equals(name, ignoreCase = true)
            } ?: NONE
        }
    }
}
