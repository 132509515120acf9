/*
 * Callback base for video ad events whose methods all do nothing, so a subclass overrides only the
 * events it needs; onError also receives the error.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;

public class VideoAdListener {

    public void onAdLoaded(@NonNull GfpVideoAd ad) {
    }

    public void onAdStartReady(@NonNull GfpVideoAd ad) {
    }

    public void onAdNonLinearStartReady(@NonNull GfpVideoAd ad) {
    }

    public void onAdStarted(@NonNull GfpVideoAd ad) {
    }

    public void onAdClicked(@NonNull GfpVideoAd ad) {
    }

    public void onAdCompleted(@NonNull GfpVideoAd ad) {
    }

    public void onError(@NonNull GfpVideoAd ad, @NonNull GfpError error) {
    }
}
