// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd extends NativeAdBase {
    NativeAd(Context context, String placementId, String bidPayload) {
        super(context, placementId, bidPayload);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, ImageView iconView, List<View> clickableViews) {
        register(view, mediaView, iconView, clickableViews);
    }

    /** The cover is a plain image. */
    public AdCreativeType getAdCreativeType() {
        return getAdCoverImage() == null ? null : AdCreativeType.IMAGE;
    }

    public float getAspectRatio() {
        return (float) COVER_WIDTH / COVER_HEIGHT;
    }

    public enum AdCreativeType {
        IMAGE,
        VIDEO,
        CAROUSEL,
        UNKNOWN
    }
}
