// Plain stand-in for AppLovin MAX (an ad service that cannot be had here): only the members 002's adapters call.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
