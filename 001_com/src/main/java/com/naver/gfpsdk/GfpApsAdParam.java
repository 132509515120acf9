/*
 * Holds bid parameters for one creative and turns them into one comma-separated string of
 * key:value pairs. The constructor merges custom targets into the param map, with each target
 * becoming a one-element list that overrides an existing key. getParameters adds the crid when it
 * is not blank and the size as WIDTHxHEIGHT, then lets the params map override both. It
 * URL-encodes each key and each pipe-joined value list and skips blank keys and empty lists.
 * toString returns the same string.
 */
package com.naver.gfpsdk;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.util.CollectionUtils;
import com.naver.ads.util.StringUtils;
import com.naver.gfpsdk.internal.Joiner;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GfpApsAdParam implements Serializable {

    public final int width;
    public final int height;
    public final String bidInfo;
    public final Map<String, List<String>> params;
    @Nullable
    public final String crid;

    public GfpApsAdParam(@Nullable String crid,
                  int width,
                  int height,
                  Map<String, List<String>> params,
                  Map<String, String> customTargets,
                  String bidInfo
    ) {
        this.crid = crid;
        this.width = width;
        this.height = height;
        // mergeParams needs both maps to be non-null, since copying or iterating a null map throws
        // NullPointerException.
        this.params = mergeParams(params, customTargets);
        this.bidInfo = bidInfo;
    }

    public String getBidInfo() {
        return bidInfo;
    }

    public String getParameters() {
        Map<String, List<String>> paramSet = new HashMap<>();

        // A blank or null crid is left out entirely.
        if (StringUtils.isNotBlank(crid)) {
            paramSet.put(CRID_KEY, Collections.singletonList(crid));
        }

        // Locale.US keeps the digits ASCII; for example, 320 and 50 give "320x50".
        paramSet.put(SIZE_KEY, Collections.singletonList(String.format(Locale.US, "%dx%d", width, height)));
        // putAll runs last, so a "crid" or "sz" key in params replaces the values set above.
        paramSet.putAll(params);

        StringBuilder params = new StringBuilder();
        boolean firstItem = true;
        // HashMap iteration order is unspecified, so the order of pairs in the output is not
        // fixed.
        for (Map.Entry<String, List<String>> entry : paramSet.entrySet()) {
            if (StringUtils.isNotBlank(entry.getKey()) && CollectionUtils.isNotEmpty(entry.getValue())) {
                // A comma goes before each included pair except the first, so skipped entries
                // leave no stray commas.
                if (firstItem) {
                    firstItem = false;
                } else {
                    params.append(",");
                }

                // The values are joined before encoding, so the pipe is encoded too: key "k" with
                // ["a","b"] gives "k:a%7Cb".
                params.append(Uri.encode(entry.getKey()))
                        .append(":")
                        .append(Uri.encode(Joiner.on('|').join(entry.getValue())));
            }
        }

        return params.toString();
    }

    @Override
    @NonNull
    public String toString() {
        return getParameters();
    }

    public static Map<String, List<String>> mergeParams(
            @NonNull Map<String, List<String>> params,
            @NonNull Map<String, String> customTargets
    ) {
        // Copying the map leaves the caller's map unchanged. A target under key "x" replaces any
        // list already stored under "x" with a one-element list.
        Map<String, List<String>> paramMap = new HashMap<>(params);
        for (Map.Entry<String, String> entry : customTargets.entrySet()) {
            paramMap.put(entry.getKey(), Collections.singletonList(entry.getValue()));
        }

        return paramMap;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @VisibleForTesting
    public static final String CRID_KEY = "crid";

    @VisibleForTesting
    public static final String SIZE_KEY = "sz";

    @SuppressWarnings("SpellCheckingInspection")
    @VisibleForTesting
    public static final String AMAZON_H_KEY = "amzn_h";

}
