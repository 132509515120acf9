// Plain stand-in for Google Mobile Ads (an ad service that cannot be had here): only the members 007's adapters call.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

/** Shows the ad's main image once the native ad is set on the NativeAdView that holds it. */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
