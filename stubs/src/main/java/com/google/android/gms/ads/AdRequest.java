// Plain stand-in for Google Mobile Ads (an ad service that cannot be had here): only the members 007's adapters call.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.Set;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final String contentUrl;
    private final Set<String> keywords;

    protected AdRequest(String contentUrl, Set<String> keywords) {
        this.contentUrl = contentUrl;
        this.keywords = Collections.unmodifiableSet(keywords);
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public Set<String> getKeywords() {
        return keywords;
    }
}
