/*
 * Two layout orientations, each carrying an integer code: horizontal 0, vertical 1.
 */
package com.naver.gfpsdk.internal

enum class Orientation(val value: Int) {
    /**
     * 가로형
     */
    HORIZONTAL(0),
    /**
     * 세로형
     */
    VERTICAL(1);
}
