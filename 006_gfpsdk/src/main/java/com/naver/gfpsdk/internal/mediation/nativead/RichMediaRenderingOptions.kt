/*
 * Gathers the callbacks that let rich media rendering change the ad background's margins, alpha,
 * shadow and bottom gradient, plus the background color, alpha and min-height provider.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.GfpNativeSimpleAdOptions

data class RichMediaRenderingOptions(
    val updateBackgroundMargins: (Int, Int, Int, Int, Int?, Int) -> Unit,
    val updateBackgroundAlpha: (Float, Float) -> Unit,
    val updateBackgroundShadowRadius: (Float) -> Unit,
    val ndaBackgroundColor: Int?,
    val ndaBackgroundAlpha: Float,
    val minHeightProvider: GfpNativeSimpleAdOptions.MinHeightProvider,
    val updateBottomGradientAlpha: (Float) -> Unit,
    )
