/*
 * Sealed base for media assets whose subclasses supply type, URI, readiness, completion and
 * playing state; play() only sets playing to true, and label is a shared optional tag.
 */
package com.naver.gfpsdk.internal

sealed class MediaAsset {

    abstract fun getType(): String

    abstract fun getUri(): String

    abstract fun setUri(uri: String)

    abstract fun isReady(): Boolean

    abstract fun isCompleted(): Boolean

    abstract fun setPlaying(playing: Boolean)

    fun play() {
        setPlaying(true)
    }

    var label: String? = null

    interface ProgressState {
        val key: String

        fun isEnabled(): Boolean

        val progress: Boolean
    }
}
