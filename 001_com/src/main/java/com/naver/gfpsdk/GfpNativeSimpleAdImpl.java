/*
 * Exposes a simple native ad whose data comes from two sources. Ad-level details (params, provider
 * name, response info, context info, call id) and destroy go to the UnifiedAdMediator given at
 * construction. Creative data and views go to the NativeSimpleApi, which is attached later through
 * setApi. Until an api is attached, each api-backed method returns a fallback and does not throw.
 */
package com.naver.gfpsdk;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.gfpsdk.mediation.NativeSimpleApi;

class GfpNativeSimpleAdImpl extends GfpNativeSimpleAd {

    /**
     * Null from construction until setApi is called; every api-backed method checks it first.
     */
    @VisibleForTesting
    public NativeSimpleApi api;
    public final AdParam adParam;
    public final UnifiedAdMediator adMediator;

    public GfpNativeSimpleAdImpl(AdParam adParam, @NonNull UnifiedAdMediator mediator) {
        this.adParam = adParam;
        this.adMediator = mediator;
    }

    // region - GfpAd

    @Override
    public AdParam getAdParam() {
        return adParam;
    }

    @Override
    public String getAdProviderName() {
        return adMediator.getAdProviderName();
    }

    @Override
    public GfpResponseInfo getResponseInfo() {
        return adMediator.getResponseInfo();
    }

    @Override
    @Nullable
    public AdContextInfo getAdContextInfo() {
        return adMediator.getAdContextInfo();
    }

    @Override
    public String getAdCallId() {
        // The call id is the mediator's request id.
        return adMediator.getRequestId();
    }

    // endregion

    // region - GfpNativeAd

    @Override
    public void destroy() {
        adMediator.destroy();
    }

    @Override
    public boolean isAdInvalidated() {
        // With no api the ad counts as invalidated, so nothing gets rendered before setApi.
        return api != null ? api.isAdInvalidated() : true;
    }

    @NonNull
    @Override
    public GfpMediaData getMediaData() {
        // Returns an EmptyMediaData instead of null, matching the @NonNull contract while no api
        // is attached.
        return api != null ? api.getMediaData() : new EmptyMediaData();
    }

    @Override
    public void registerFriendlyObstructionView(View view) {
        // Without an api the view is not registered anywhere, and it is not kept for later.
        if (api != null) {
            api.registerFriendlyObstructionView(view);
        }
    }

    @Nullable
    @Override
    public String getVisualKey() {
        return api != null ? api.getVisualKey() : null;
    }

    // endregion

    // region - GfpNativeSimpleAd

    public void noOp() {
        // no operation
    }

    @Override
    public NativeSimpleApi getNativeSimpleApi() {
        return api;
    }

    @Override
    public Image getImage() {
        return api != null ? api.getImage() : null;
    }

    @Nullable
    @Override
    public String getExtraText(@NonNull String key) {
        return api != null ? api.getExtraText(key) : null;
    }

    @Nullable
    @Override
    public LabelOption getExtraTextWithOption(@NonNull String key) {
        return api != null ? api.getExtraTextWithOption(key) : null;
    }

    @Nullable
    @Override
    public Image getExtraImage(@NonNull String key) {
        return api != null ? api.getExtraImage(key) : null;
    }

    @Nullable
    @Override
    public AdStyleOption getAdStyleOption() {
        return api != null ? api.getAdStyleOption() : null;
    }

    /**
     * Replaces any api set before; the getters read whichever api is current at the time of the
     * call.
     */
    public void setApi(@NonNull NativeSimpleApi api) {
        this.api = api;
    }

    // endregion

}
