package com.naver.gfpsdk;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Loads and shows an interstitial ad of one ad unit.
 */
public final class GfpInterstitialAdManager extends GfpInterstitialAdManagerBase {

    public GfpInterstitialAdManager(@NonNull Context context, @NonNull AdParam adParam) {
        super(context, adParam);
    }
}
