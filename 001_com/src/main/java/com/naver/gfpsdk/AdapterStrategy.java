/*
 * Wraps one adapter. requestAd stores the listener and passes the request ID to the adapter as its
 * ad call ID. destroy tears down the adapter and drops the listener. The getters read straight
 * from the adapter.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.gfpsdk.mediation.GfpAdAdapter;

abstract class AdapterStrategy<T extends GfpAdAdapter> {

    @NonNull
    protected final T adapter;

    protected AdapterProcessorListener adapterProcessorListener;

    public AdapterStrategy(@NonNull T adapter) {
        this.adapter = adapter;
    }

    public void requestAd(
        @NonNull AdapterProcessorListener adapterProcessorListener,
        @NonNull String requestId
    ) {
        this.adapterProcessorListener = adapterProcessorListener;
        adapter.setAdCallId(requestId);
    }

    public void destroy() {
        adapter.destroy();
        // Once destroyed, the strategy no longer holds a reference to its former owner.
        adapterProcessorListener = null;
    }

    public final String getAdProviderName() {
        return adapter.getAdProviderName();
    }

    @Nullable
    public final AdContextInfo getAdContextInfo() {
        return adapter.getAdContextInfo();
    }

    @NonNull
    public final T getAdapter() {
        return adapter;
    }
}
