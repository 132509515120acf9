package com.naver.gfpsdk.internal

/**
 * An impression tracker of a slot ad: sent once the slot is viewable (50 % for 1 s), or once one
 * pixel of it shows.
 */
class Impression(
    override val uri: String,
    private val viewable: Boolean,
    override var fired: Boolean = false,
    override var postfixPath: String = ""
) : AdEventTracker() {

    override val oneTime: Boolean
        get() = true

    fun isViewable(): Boolean = viewable

    fun is1px(): Boolean = !viewable
}
