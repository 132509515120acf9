// Plain stand-in for Amazon Publisher Services (an ad service that cannot be had here): only the members 003's adapters call.
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdBannerListener {
    void onAdLoaded(View adView);

    void onAdFailed(View adView);

    void onAdClicked(View adView);

    void onAdOpen(View adView);

    void onAdClosed(View adView);

    void onAdLeftApplication(View adView);

    void onImpressionFired(View adView);
}
