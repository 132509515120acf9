package com.naver.gfpsdk;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.gfpsdk.mediation.NativeSimpleApi;
import com.naver.gfpsdk.mediation.NativeSimpleAssetProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class GfpNativeSimpleAd implements GfpAd, NativeSimpleAssetProvider {

    public interface OnNativeSimpleAdLoadedListener {

        void onNativeSimpleAdLoaded(GfpNativeSimpleAd simpleAd);
    }

    public abstract void destroy();

    /**
     * Checks if the ad is invalidated.
     *
     * @return true if the ad is invalidated, otherwise false.
     */
    public abstract boolean isAdInvalidated();

    /**
     * Returns the media data of the ad.
     *
     * @return {@link GfpMediaData}
     */
    @NonNull
    public abstract GfpMediaData getMediaData();

    /**
     * Registers a view as a friendly obstruction.
     *
     * @param view Friendly Obstruction View
     */
    public abstract void registerFriendlyObstructionView(View view);

    /**
     * Returns a visual key to identify ad view.
     *
     * @return {@link String}
     */
    @Nullable
    public abstract String getVisualKey();

    /**
     * Replaces the local extras with the given map.
     *
     * @param customFields {@link Map} of keys and values.
     */
    public void setLocalExtras(@NonNull Map<String, Object> customFields) {
        // The map is cleared before copying, so passing localExtras itself leaves the map empty.
        localExtras.clear();
        localExtras.putAll(customFields);
    }

    /**
     * Adds a key-value to local extras map.
     *
     * @param key   localExtras key
     * @param value localExtras value
     */
    public void addLocalExtra(@NonNull String key, @NonNull Object value) {
        // An existing value under the same key is replaced.
        localExtras.put(key, value);
    }

    /**
     * Returns a copy of the local extras map.
     *
     * @return {@link Map}
     */
    @NonNull
    public Map<String, Object> getLocalExtras() {
        // This is a shallow copy: changing the returned map leaves localExtras alone, but the
        // values are shared.
        return new HashMap<>(localExtras);
    }

    /**
     * Returns the {@link NativeSimpleApi} backing this ad.
     *
     * @return {@link NativeSimpleApi}
     */
    public abstract NativeSimpleApi getNativeSimpleApi();

    /**
     * This is a plain HashMap with no synchronization. Being public, it can also be changed
     * directly, bypassing the copy made by getLocalExtras.
     */
    public final Map<String, Object> localExtras = new HashMap<>();
}
