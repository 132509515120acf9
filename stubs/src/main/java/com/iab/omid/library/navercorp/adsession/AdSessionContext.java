// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSessionContext {
    private final Partner partner;
    private final WebView webView;
    private final String omidJsScriptContent;
    private final List<VerificationScriptResource> verificationScriptResources;
    private final String contentUrl;
    private final String customReferenceData;

    private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent,
                             List<VerificationScriptResource> verificationScriptResources, String contentUrl,
                             String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = verificationScriptResources;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createNativeAdSessionContext(
        Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources,
        String contentUrl, String customReferenceData) {
        // Unlike the real SDK, no limit of 256 characters on customReferenceData, in this or the
        // HTML form.
        if (partner == null || omidJsScriptContent == null || verificationScriptResources == null) {
            throw new IllegalArgumentException("Partner, OM SDK script and verification scripts are required");
        }
        return new AdSessionContext(partner, null, omidJsScriptContent,
            Collections.unmodifiableList(new ArrayList<>(verificationScriptResources)), contentUrl,
            customReferenceData);
    }

    public static AdSessionContext createHtmlAdSessionContext(
        Partner partner, WebView webView, String contentUrl, String customReferenceData) {
        if (partner == null || webView == null) {
            throw new IllegalArgumentException("Partner and WebView are required");
        }
        return new AdSessionContext(partner, webView, null, Collections.<VerificationScriptResource>emptyList(),
            contentUrl, customReferenceData);
    }
}
