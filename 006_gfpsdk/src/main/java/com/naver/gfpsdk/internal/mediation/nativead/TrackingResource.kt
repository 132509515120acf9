/*
 * Pairs a resource key with the impressions to track for it.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.internal.Impression

data class TrackingResource(
    override val key: String,
    val impressions: List<Impression>
) : Resource
