/*
 * Callback contract from an adapter strategy to its owner. Load success and failure must be
 * implemented, while the ad events default to empty bodies so an owner handles only the events it
 * needs.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;

import java.util.Map;

interface AdapterProcessorListener {
    void onSuccessToLoad(@NonNull GfpAd adDto);

    void onFailedToLoad(@NonNull GfpError gfpError);

    default void onAdClicked() {
    }

    default void onAdSlotClicked(int index) {
    }

    default void onAdImpression() {
    }

    default void onAdRendered() {
    }

    default void onAdMuted() {
    }

    default void onAdError(@NonNull GfpError gfpError) {
    }

    default void onAdMetaChanged(@NonNull Map<String, String> metaMap) {
    }

    default void onAdSizeChanged(@NonNull GfpBannerAdSize adSize) {
    }

    default void onExpandableAdEvent(@NonNull ExpandableAdEvent expandableAdEvent) {
    }
}
