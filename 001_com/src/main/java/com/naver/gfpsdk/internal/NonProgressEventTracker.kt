/*
 * Parcelable event tracker holding a URI, a one-time flag, fired state and a path suffix,
 * defaulting to unfired with an empty suffix.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import kotlin.jvm.JvmOverloads
import kotlinx.parcelize.Parcelize

@Parcelize
data class NonProgressEventTracker @JvmOverloads constructor(
    override val uri: String,
    override val oneTime: Boolean,
    override var fired: Boolean = false,
    override var postfixPath: String = ""
) : AdEventTracker(), Parcelable
