/*
 * Callback contract for native ad resources, reporting a bound view with its resource, expandable
 * ad events and tracking events.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.view.View
import com.naver.gfpsdk.ExpandableAdEvent

internal interface NativeResourceListener {
    fun onResourceBound(view: View, resource: ContentResource)
    fun onExpandableAdEvent(event: ExpandableAdEvent)
    fun onTrackingEvent(context: Context, event: String)
}
