/*
 * Native ad that splits its data across two objects. The UnifiedAdMediator supplies request
 * metadata (provider name, response info, context info, request id) and handles destroy. A
 * NativeNormalApi, supplied later through setApi, answers every asset and rendering query. Until
 * setApi is called, the asset getters return null or false, isAdInvalidated reports true, and
 * getMediaData returns an EmptyMediaData so its non-null contract holds; muteAd and
 * registerFriendlyObstructionView do nothing.
 */
package com.naver.gfpsdk;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.gfpsdk.internal.AdNetwork;
import com.naver.gfpsdk.mediation.NativeNormalApi;

class GfpNativeAdImpl extends GfpNativeAd {

    public final AdParam adParam;
    /**
     * Required and never reassigned; the metadata getters call it without a null check.
     */
    public final UnifiedAdMediator mediator;

    @VisibleForTesting
    public NativeNormalApi api;

    public GfpNativeAdImpl(@NonNull AdParam adParam, @NonNull UnifiedAdMediator mediator) {
        this.adParam = adParam;
        this.mediator = mediator;
    }

    @Override
    public AdParam getAdParam() {
        return adParam;
    }

    @Override
    public String getAdProviderName() {
        return mediator.getAdProviderName();
    }

    @Override
    public GfpResponseInfo getResponseInfo() {
        return mediator.getResponseInfo();
    }

    @Nullable
    @Override
    public AdContextInfo getAdContextInfo() {
        return mediator.getAdContextInfo();
    }

    @Override
    public String getAdCallId() {
        return mediator.getRequestId();
    }

    /**
     * Empty hook; nothing here reacts to registration.
     */
    public void onRegistered() { }

    @Override
    public void destroy() {
        // Only the mediator is destroyed; api keeps its reference, so the asset getters still
        // delegate to it after destroy.
        mediator.destroy();
    }

    @Override
    public AdNetwork getRenderType() {
        // Returns null when no api is set, as there is no render type to report yet.
        return api != null ? api.getRenderType() : null;
    }

    @Override
    public boolean isAdInvalidated() {
        // With no api there is no ad to use, so it reports true rather than false.
        return api != null ? api.isAdInvalidated() : true;
    }

    @NonNull
    @Override
    public GfpMediaData getMediaData() {
        // Returns a new EmptyMediaData on each call when no api exists, keeping the @NonNull
        // promise.
        return api != null ? api.getMediaData() : new EmptyMediaData();
    }

    @Override
    public boolean isCustomAdChoicesEnabled() {
        // Returns false when no api exists, since a primitive result cannot be null.
        return api != null && api.isCustomAdChoicesEnabled();
    }

    @Nullable
    @Override
    public GfpAdChoicesData getAdChoicesData() {
        return api != null ? api.getAdChoicesData() : null;
    }

    @Override
    public void muteAd(AdMuteFeedback adMuteFeedback) {
        if (api != null) {
            api.muteAd(adMuteFeedback);
        }
    }

    @Override
    public void registerFriendlyObstructionView(View view) {
        if (api != null) {
            api.registerFriendlyObstructionView(view);
        }
    }

    @Nullable
    @Override
    public String getVisualKey() {
        return api != null ? api.getVisualKey() : null;
    }

    @Override
    public NativeNormalApi getNormalApi() {
        return api;
    }

    @Override
    public String getAdvertiserName() {
        return api != null ? api.getAdvertiserName() : null;
    }

    @Nullable
    @Override
    public LabelOption getAdvertiserNameWithOption() {
        return api != null ? api.getAdvertiserNameWithOption() : null;
    }

    @Override
    public String getTitle() {
        return api != null ? api.getTitle() : null;
    }

    @Nullable
    @Override
    public LabelOption getTitleWithOption() {
        return api != null ? api.getTitleWithOption() : null;
    }

    @Override
    public String getBody() {
        return api != null ? api.getBody() : null;
    }

    @Nullable
    @Override
    public LabelOption getBodyWithOption() {
        return api != null ? api.getBodyWithOption() : null;
    }

    @Override
    public boolean isBodyHandled() {
        // Like isCustomAdChoicesEnabled, this returns false without an api.
        return api != null && api.isBodyHandled();
    }

    @Override
    public Image getImage() {
        return api != null ? api.getImage() : null;
    }

    @Override
    public Image getIcon() {
        return api != null ? api.getIcon() : null;
    }

    @Override
    public String getCallToAction() {
        return api != null ? api.getCallToAction() : null;
    }

    @Nullable
    @Override
    public LabelOption getCallToActionWithOption() {
        return api != null ? api.getCallToActionWithOption() : null;
    }

    @Override
    public String getSocialContext() {
        return api != null ? api.getSocialContext() : null;
    }

    @Nullable
    @Override
    public LabelOption getSocialContextWithOption() {
        return api != null ? api.getSocialContextWithOption() : null;
    }

    @Override
    public String getNotice() {
        return api != null ? api.getNotice() : null;
    }

    @Nullable
    @Override
    public LabelOption getNoticeWithOption() {
        return api != null ? api.getNoticeWithOption() : null;
    }

    @Nullable
    @Override
    public String getExtraText(@NonNull String assetsName) {
        // assetsName is passed through unchanged; the api looks up the named extra.
        return api != null ? api.getExtraText(assetsName) : null;
    }

    @Nullable
    @Override
    public LabelOption getExtraTextWithOption(@NonNull String assetsName) {
        return api != null ? api.getExtraTextWithOption(assetsName) : null;
    }

    @Nullable
    @Override
    public Image getExtraImage(@NonNull String assetsName) {
        return api != null ? api.getExtraImage(assetsName) : null;
    }

    @Nullable
    @Override
    public AdStyleOption getAdStyleOption() {
        return api != null ? api.getAdStyleOption() : null;
    }

    public void setApi(@NonNull NativeNormalApi api) {
        // A later call replaces the current api, and all getters switch to the new one at once.
        this.api = api;
    }
}
