// Plain stand-in for AppLovin MAX (an ad service that cannot be had here): only the members 002's adapters call.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    @Deprecated
    void onRewardedVideoStarted(MaxAd ad);

    @Deprecated
    void onRewardedVideoCompleted(MaxAd ad);

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
