/*
 * Pairs a child's position in its container with its observer entry.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.visibility.DefaultViewObserverEntry

internal data class ViewObserverEntryWithId(
    val position: Int,
    val entry: DefaultViewObserverEntry
)
