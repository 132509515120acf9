/*
 * Declares the measurements a span grid provides: minimum height, span lengths and offsets,
 * spacing, and group offsets and sizes.
 */
package com.naver.gfpsdk.internal.mediation.nativead

internal interface GridSpanMetrics {
    fun getMinHeight(): Float
    fun getSpanLength(spanSize: Int): Float
    fun getSpanOffset(spanSize: Int): Float
    fun getSpacing(): Float
    fun getGroupOffset(spanGroupIndex: Int): Float
    fun getGroupSize(spanGroupIndex: Int): Float
}
