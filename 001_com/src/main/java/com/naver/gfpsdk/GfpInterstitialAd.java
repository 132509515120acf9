/*
 * Abstract interstitial ad contract: load, show on an Activity, check loaded or invalidated state,
 * destroy.
 */
package com.naver.gfpsdk;

import android.app.Activity;

public abstract class GfpInterstitialAd implements GfpAd {

    public abstract void loadAd();

    public abstract boolean showAd(Activity activity);

    public abstract void destroy();

    public abstract boolean isLoaded();

    public abstract boolean isAdInvalidated();
}
