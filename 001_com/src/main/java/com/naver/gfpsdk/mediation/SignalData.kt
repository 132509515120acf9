/*
 * Carries the context, optional ad unit id and optional ad type passed to signal collection.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import com.naver.gfpsdk.internal.AdType

data class SignalData(
    val context: Context,
    val adUnitId: String?,
    val productType: AdType? = null
)
