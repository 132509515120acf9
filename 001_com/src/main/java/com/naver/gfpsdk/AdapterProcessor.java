/*
 * Holds at most one adapter strategy for a request. Setting a new strategy destroys the old one;
 * requestAd starts the current one with the shared listener and request ID; clearAdapter destroys
 * it and drops it. The getters return null while no strategy is set.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.gfpsdk.mediation.GfpAdAdapter;

final class AdapterProcessor {

    public final AdapterProcessorListener listener;
    public final String adRequestId;

    @VisibleForTesting
    public AdapterStrategy<? extends GfpAdAdapter> adapterStrategy;

    public AdapterProcessor(
        @NonNull AdapterProcessorListener listener,
        @NonNull String adRequestId
    ) {
        this.listener = listener;
        this.adRequestId = adRequestId;
    }


    public void setAdapterStrategy(@NonNull AdapterStrategy<? extends GfpAdAdapter> adapterStrategy) {
        if (this.adapterStrategy != null) {
            // The old strategy is destroyed before it is replaced, which also nulls its listener
            // reference, so two strategies never hold the listener at once.
            this.adapterStrategy.destroy();
        }
        this.adapterStrategy = adapterStrategy;
    }

    public void requestAd() {
        if (adapterStrategy != null) {
            // With no strategy set the call does nothing, so callers must set a strategy first.
            adapterStrategy.requestAd(listener, adRequestId);
        }
    }

    public void clearAdapter() {
        if (adapterStrategy != null) {
            adapterStrategy.destroy();
        }
        // The field stays null afterwards, so a repeated call skips the destroy and the getters
        // return null.
        adapterStrategy = null;
    }

    @Nullable
    public String getAdProviderName() {
        String adProviderName = null;
        if (adapterStrategy != null) {
            adProviderName = adapterStrategy.getAdProviderName();
        }
        return adProviderName;
    }

    @Nullable
    public AdContextInfo getAdContextInfo() {
        if (adapterStrategy != null) {
            return adapterStrategy.getAdContextInfo();
        }
        return null;
    }

    @Nullable
    public GfpAdAdapter getAdapter() {
        if (adapterStrategy != null) {
            return adapterStrategy.getAdapter();
        }
        return null;
    }
}
