// Plain stand-in for AppLovin MAX (an ad service that cannot be had here): only the members 002's adapters call.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    /** Only printed by the callers, so its real type (MaxAdWaterfallInfo) is not written here; null: no mediation waterfall. */
    Object getWaterfall();
}
