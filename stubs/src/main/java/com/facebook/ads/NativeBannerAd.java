// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class NativeBannerAd extends NativeAdBase {
    NativeBannerAd(Context context, String placementId, String bidPayload) {
        super(context, placementId, bidPayload);
    }

    public void registerViewForInteraction(View view, ImageView iconView) {
        register(view, null, iconView, null);
    }
}
