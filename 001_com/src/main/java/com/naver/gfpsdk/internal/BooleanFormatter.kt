/*
 * Formats Booleans as "True"/"False" and orders AdCallEvent lists by ascending sequence.
 */
package com.naver.gfpsdk.internal

internal fun Boolean.booleanToString(): String {
    return if (this) "True" else "False"
}

internal fun List<AdCallEvent>.sortByPriority(): List<AdCallEvent> {
    return sortedWith { left, right -> compareValues(left.sequence, right.sequence) }
}
