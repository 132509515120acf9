package com.naver.gfpsdk;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Loads banner, native and native simple ads of one ad unit, as set up by its {@link Builder}.
 */
public final class GfpAdLoader extends GfpAdLoaderBase {

    public GfpAdLoader(@NonNull UnifiedAdApi unifiedAdApi) {
        super(unifiedAdApi);
    }

    public static class Builder extends BuilderBase<Builder> {

        public Builder(@NonNull Context context, @NonNull AdParam adParam) {
            super(context, adParam);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
