/*
 * Holds a Prebid config id, a keyword map, a provider type and an optional render payload, and
 * renders the keywords as one encoded string. Every constructor chains into the four-argument one,
 * which validates the provider type and then freezes a copy of the keywords. getParameters and
 * toString build the same string from that frozen map.
 */
package com.naver.gfpsdk;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.naver.ads.util.StringUtils;
import com.naver.gfpsdk.mediation.ProviderType;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prebid config id and targeting keywords for a Prebid AAP provider.
 */
public class GfpPrebidAdParam implements Serializable {

    @NonNull
    public final String configId;
    @NonNull
    public final Map<String, String> targetingKeywords;
    @NonNull
    public final ProviderType providerType;
    /**
     * Being transient, this field is skipped by Java serialization and comes back null after
     * deserialization.
     */
    @Nullable
    public final transient Object renderPayload;

    public GfpPrebidAdParam(
            @NonNull String configId,
            @NonNull Map<String, String> targetingKeywords) {
        this(configId, targetingKeywords, ProviderType.PREBID);
    }

    public GfpPrebidAdParam(
            @NonNull String configId,
            @NonNull Map<String, String> targetingKeywords,
            @NonNull ProviderType providerType) {
        this(configId, targetingKeywords, providerType, null);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public GfpPrebidAdParam(@NonNull String configId,
                            @NonNull Map<String, String> targetingKeywords,
                            @NonNull ProviderType providerType,
                            @Nullable Object renderPayload) {
        // Runs before any field is set, so a provider without a paramKey fails with
        // IllegalArgumentException.
        validateProviderType(providerType);
        this.configId = configId;
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the map
        // from later changes by the caller. The unmodifiable wrapper stops getter users from
        // mutating it.
        this.targetingKeywords = Collections.unmodifiableMap(new LinkedHashMap<>(targetingKeywords));
        this.providerType = providerType;
        this.renderPayload = renderPayload;
    }

    public static void validateProviderType(@NonNull ProviderType providerType) {
        // Any provider whose paramKey fails StringUtils.isNotBlank is rejected.
        if (!StringUtils.isNotBlank(providerType.paramKey)) {
            throw new IllegalArgumentException("providerType must be a Prebid AAP provider with a paramKey.");
        }
    }

    @NonNull
    public String getConfigId() {
        return this.configId;
    }

    @NonNull
    public Map<String, String> getTargetingKeywords() {
        return this.targetingKeywords;
    }

    @NonNull
    public ProviderType getProviderType() {
        return this.providerType;
    }

    @Nullable
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public Object getRenderPayload() {
        return this.renderPayload;
    }

    @NonNull
    public String getParameters() {
        StringBuilder sb = new StringBuilder();
        // The flag puts commas only between pairs that are actually written, so skipped entries
        // leave no stray separator.
        boolean firstEntry = true;
        for (Map.Entry<String, String> entry : targetingKeywords.entrySet()) {
            // Pairs with a blank key or value are dropped. For example, {"a":"1","b":"","c d":"2"}
            // yields "a:1,c%20d:2", and Uri.encode escapes ':' and ',' inside keys and values.
            if (StringUtils.isNotBlank(entry.getKey()) && StringUtils.isNotBlank(entry.getValue())) {
                if (firstEntry) {
                    firstEntry = false;
                } else {
                    sb.append(",");
                }
                sb.append(Uri.encode(entry.getKey())).append(":").append(Uri.encode(entry.getValue()));
            }
        }
        // An empty or fully skipped map yields "".
        return sb.toString();
    }

    @Override
    @NonNull
    public String toString() {
        return getParameters();
    }
}
