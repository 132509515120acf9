package com.naver.gfpsdk.internal

/**
 * A tracker URL of a native video asset.
 */
data class NativeVideoTracker @JvmOverloads constructor(
    override val uri: String,
    override val oneTime: Boolean,
    override var fired: Boolean = false,
    override var postfixPath: String = ""
) : AdEventTracker()
