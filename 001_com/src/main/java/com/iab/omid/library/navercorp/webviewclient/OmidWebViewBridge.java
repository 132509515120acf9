package com.iab.omid.library.navercorp.webviewclient;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.iab.omid.library.navercorp.attestation.AttestationChecker;
import com.iab.omid.library.navercorp.internal.AppContextHolder;
import com.iab.omid.library.navercorp.internal.NativeMessageHandler;

/**
 * Static utility methods to setup an omid bridge on the webview.
 */
public class OmidWebViewBridge {

    /**
     * Tries to handle an omid event from a url
     *
     * @param url The url to try processing
     * @return True if URL looks like an omid event, and was processed.
     */
    public static boolean handleOmidUrl(String url) {
        // Early out with a simple string check before parsing the URL
        if (url == null || !url.startsWith("omid-native")) {
            return false;
        }

        try {
            final Uri parsedUri = Uri.parse(url);
            // The prefix check alone accepts schemes such as "omid-nativeX". The parsed scheme
            // must match exactly.
            if (!"omid-native".equals(parsedUri.getScheme())) {
                return false;
            }

           NativeMessageHandler.handleUri(parsedUri);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Installs an WebViewClient to process events from client-side omid.js
     * This method ensures that any existing WebViewClient is not removed.
     *
     * @param webView The webView to process Omid events from.
     */
    public static void installBridge(@NonNull WebView webView) {
        // getWebViewClient exists only from API 26 (O), so nothing is installed on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final AttestationChecker apiProvider = AttestationChecker.getInstance(AppContextHolder.getInstance().getContext());
        // Installation is skipped when the attestation checker reports itself disabled.
        if (!apiProvider.isEnabled()) {
            return;
        }

        // The current client is wrapped, not replaced, so its callbacks keep running.
        final WebViewClient delegateClient = webView.getWebViewClient();

        WebViewClient delegatingWebViewClient = new DelegatingWebViewClient(delegateClient);

        webView.setWebViewClient(delegatingWebViewClient);
    }
}
