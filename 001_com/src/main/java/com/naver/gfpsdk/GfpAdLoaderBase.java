/*
 * A thin loader over a UnifiedAdApi: loadAd calls load on the API with the currently set
 * AdCallListener, and cancel clears that listener and destroys the API. The nested BuilderBase
 * creates the UnifiedAdApi from a context and an AdParam. Each with... call configures that API
 * and returns the concrete builder through getBuilder(). build() wraps the same API object in a
 * GfpAdLoader, so builder and loader share one API, and a with... call made after build() still
 * changes it.
 */
package com.naver.gfpsdk;

import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class GfpAdLoaderBase {

    public final UnifiedAdApi unifiedAdApi;
    /**
     * May be null; loadAd passes whatever is set at call time, which is null before
     * setAdCallListener and after cancel.
     */
    public GfpDedupeManager.AdCallListener adCallListener;

    public GfpAdLoaderBase(@NonNull UnifiedAdApi unifiedAdApi) {
        this.unifiedAdApi = unifiedAdApi;
    }

    public void loadAd() {
        unifiedAdApi.load(adCallListener);
    }

    public void loadAd(@NonNull AdParam adParam) {
        unifiedAdApi.load(adParam, adCallListener);
    }

    public AdParam getAdParam() {
        return unifiedAdApi.getAdParam();
    }

    public void setAdCallListener(@NonNull GfpDedupeManager.AdCallListener adCallListener) {
        this.adCallListener = adCallListener;
    }

    public void cancel() {
        // The listener is dropped before the API is destroyed; a later loadAd would pass null to
        // the destroyed API.
        this.adCallListener = null;
        unifiedAdApi.destroy();
    }

    public boolean isDestroyed() {
        return unifiedAdApi.isDestroyed();
    }

    /**
     * Self-typed generic: T is the concrete builder, so chained with... calls keep returning the
     * subclass type.
     */
    public abstract static class BuilderBase<T extends BuilderBase<T>> {

        protected final UnifiedAdApi unifiedAdApi;

        public BuilderBase(@NonNull Context context, @NonNull AdParam adParam) {
            this.unifiedAdApi = new UnifiedAdApi(context, adParam);
        }

        /**
         * Every with... method returns this value, so subclasses return themselves here for
         * chaining to work.
         */
        public abstract T getBuilder();

        public T withTimeoutMillis(@IntRange(from = 0) long timeoutMillis) {
            unifiedAdApi.setTimeoutMillis(timeoutMillis);
            return getBuilder();
        }

        public T withAdListener(@NonNull AdEventListener adListener) {
            unifiedAdApi.setAdEventListener(adListener);
            return getBuilder();
        }

        public T withUserShowInterestListener(@NonNull UserShowInterestListener userShowInterestListener) {
            unifiedAdApi.setUserShowInterestListener(userShowInterestListener);
            return getBuilder();
        }

        public T withDiskCache(boolean cacheEnabled) {
            unifiedAdApi.setCacheEnabled(cacheEnabled);
            return getBuilder();
        }

        public T withNativeAd(@NonNull GfpNativeAd.OnNativeAdLoadedListener adListener) {
            // With no options given, defaults from an empty options builder are used; the simple
            // and banner overloads below work the same way.
            GfpNativeAdOptions options = new GfpNativeAdOptions.Builder().build();
            return withNativeAd(options, adListener);
        }

        public T withNativeAd(@NonNull GfpNativeAdOptions options,
                              @NonNull GfpNativeAd.OnNativeAdLoadedListener adListener) {
            unifiedAdApi.setNativeAd(options, adListener);
            return getBuilder();
        }

        public T withNativeSimpleAd(
                @NonNull GfpNativeSimpleAd.OnNativeSimpleAdLoadedListener adListener) {
            GfpNativeSimpleAdOptions options = new GfpNativeSimpleAdOptions.Builder().build();
            return withNativeSimpleAd(options, adListener);
        }

        public T withNativeSimpleAd(@NonNull GfpNativeSimpleAdOptions options,
                                    @NonNull GfpNativeSimpleAd.OnNativeSimpleAdLoadedListener adListener) {
            unifiedAdApi.setNativeSimpleAd(options, adListener);
            return getBuilder();
        }

        public T withBannerAd(@NonNull GfpBannerAd.OnBannerAdViewLoadedListener adListener) {
            GfpBannerAdOptions options = new GfpBannerAdOptions.Builder().build();
            return withBannerAd(options, adListener);
        }

        public T withBannerAd(@NonNull GfpBannerAdOptions options,
                              @NonNull GfpBannerAd.OnBannerAdViewLoadedListener adListener) {
            unifiedAdApi.setBannerAd(options, adListener);
            return getBuilder();
        }

        public GfpAdLoader build() {
            // The builder's API is passed by reference, so the loader and the builder keep using
            // the same object.
            return new GfpAdLoader(unifiedAdApi);
        }
    }
}
