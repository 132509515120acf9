// Stand-in for the base library's AdWebViewController (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.ads.util.DefaultClickHandler;
import com.naver.ads.webview.mraid.MraidPlacementType;

/**
 * Puts an {@link AdWebView} in a container, fills it with markup and relays its events to an
 * {@link AdWebViewControllerListener}. Subclasses pass their own web view and may override the
 * {@code onAd...} methods (calling super) to act on page loads and page commands.
 * Written in Java so that Kotlin callers may use both {@code adWebViewContainer} and
 * {@code getAdWebViewContainer()}.
 */
public class AdWebViewController {
    @NonNull
    protected final Context context;
    @NonNull
    protected final AdWebViewRenderingOptions renderingOptions;
    @NonNull
    private final FrameLayout adWebViewContainer;
    @NonNull
    private final AdWebView adWebView;
    @Nullable
    private AdWebViewControllerListener adWebViewControllerListener;

    public AdWebViewController(
        @NonNull Context context,
        @NonNull AdWebViewRenderingOptions renderingOptions,
        @NonNull AdWebView adWebView
    ) {
        this.context = context;
        this.renderingOptions = renderingOptions;
        this.adWebView = adWebView;
        adWebViewContainer = new FrameLayout(context);
        adWebViewContainer.addView(adWebView, toLayoutParams(adWebView.getAdWebViewSize()));
        adWebView.setAdWebViewListener(new AdWebView.AdWebViewListener() {
            @Override
            public void onAdLoaded() {
                AdWebViewController.this.onAdLoaded();
            }

            @Override
            public void onAdError(@NonNull AdWebViewErrorCode errorCode) {
                AdWebViewController.this.onAdError(errorCode);
            }

            @Override
            public void onAdClicked() {
                AdWebViewController.this.onAdClicked();
            }

            @Override
            public void onAdCommanded(@NonNull Uri uri) {
                AdWebViewController.this.onAdCommanded(uri);
            }
        });
    }

    @NonNull
    public AdWebView getAdWebView() {
        return adWebView;
    }

    @NonNull
    public FrameLayout getAdWebViewContainer() {
        return adWebViewContainer;
    }

    @Nullable
    public AdWebViewControllerListener getAdWebViewControllerListener() {
        return adWebViewControllerListener;
    }

    public void setControllerListener(@Nullable AdWebViewControllerListener listener) {
        adWebViewControllerListener = listener;
    }

    /** Loads the markup with the rendering options' base URL. */
    public void fillContent(@NonNull String html) {
        adWebView.loadDataWithBaseURL(renderingOptions.getBaseUrl(), html, "text/html", "UTF-8", null);
    }

    public void updateAdWebViewSize(@NonNull AdWebViewSize adWebViewSize) {
        adWebView.setAdWebViewSize(adWebViewSize);
        adWebView.setLayoutParams(toLayoutParams(adWebViewSize));
        if (adWebViewControllerListener != null) {
            adWebViewControllerListener.onAdResize();
        }
    }

    public void pause() {
        adWebView.onPause();
    }

    public void resume() {
        adWebView.onResume();
    }

    /** Reports the ad as unloaded to a listener still set, then destroys the web view. */
    public void destroy() {
        if (adWebViewControllerListener != null) {
            adWebViewControllerListener.onAdUnloaded();
        }
        adWebViewControllerListener = null;
        adWebView.destroyInternal();
    }

    protected void onAdLoaded() {
        if (adWebViewControllerListener != null) {
            adWebViewControllerListener.onAdLoaded();
        }
    }

    protected void onAdError(@NonNull AdWebViewErrorCode errorCode) {
        if (adWebViewControllerListener != null) {
            adWebViewControllerListener.onAdError(errorCode);
        }
    }

    protected void onAdClicked() {
        if (adWebViewControllerListener != null) {
            adWebViewControllerListener.onAdClicked();
        }
    }

    /** Page commands; this plain controller has none and ignores them. */
    protected void onAdCommanded(@NonNull Uri uri) {
    }

    /** Sizes in dp become pixels; MATCH_PARENT and WRAP_CONTENT are kept. */
    private FrameLayout.LayoutParams toLayoutParams(AdWebViewSize size) {
        float density = context.getResources().getDisplayMetrics().density;
        return new FrameLayout.LayoutParams(toPixels(size.getWidth(), density), toPixels(size.getHeight(), density));
    }

    private static int toPixels(int dp, float density) {
        return dp > 0 ? Math.round(dp * density) : dp;
    }

    /** Makes plain controllers for full-screen web content, such as companion end cards. */
    public static class Factory {
        @NonNull
        public AdWebViewController create(@NonNull Context context, @NonNull AdWebViewSize adWebViewSize) {
            AdWebViewRenderingOptions options = new AdWebViewRenderingOptions(
                "", adWebViewSize, MraidPlacementType.INTERSTITIAL, new DefaultClickHandler());
            return new AdWebViewController(context, options, new AdWebView(context, options));
        }
    }
}
