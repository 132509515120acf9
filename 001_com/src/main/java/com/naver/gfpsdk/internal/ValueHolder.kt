/*
 * Mutable holder for an optional string and a count, starting null and zero.
 */
package com.naver.gfpsdk.internal

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ValueHolder {
    var value: String? = null
    var count: Int = 0
}
