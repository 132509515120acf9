package com.naver.gfpsdk;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Loads and shows a rewarded ad of one ad unit.
 */
public final class GfpRewardedAdManager extends GfpRewardedAdManagerBase {

    public GfpRewardedAdManager(@NonNull Context context, @NonNull AdParam adParam) {
        super(context, adParam);
    }
}
