// Plain stand-in for Google Mobile Ads (an ad service that cannot be had here): only the members 007's adapters call.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.StandIn;

import java.util.Collections;
import java.util.List;

/**
 * A native ad built from its request: the headline is the ad unit, the body the content URL or
 * keywords, the advertiser the network code of the ad unit path; icon and image are plain images.
 * Clicks and the impression come from the {@link NativeAdView} it is set on.
 */
public class NativeAd {
    private static final int IMAGE_WIDTH = 320;
    private static final int IMAGE_HEIGHT = 180;

    private final String headline;
    private final String body;
    private final String advertiser;
    private final Image icon;
    private final List<Image> images;
    private AdListener adListener;
    private boolean impressed;

    /** Not in the real SDK (whose NativeAd is abstract): made by the stand-in's AdLoader. */
    public NativeAd(Context context, String adUnitId, AdRequest request, AdListener adListener) {
        this.adListener = adListener;
        headline = adUnitId;
        String about = StandIn.about(request);
        body = about.isEmpty() ? "Ad from " + adUnitId : about;
        String[] path = adUnitId.replaceFirst("^/", "").split("/");
        advertiser = path[0];
        icon = new PlainImage(StandIn.image(context, adUnitId + "#icon", 64, 64));
        images = Collections.singletonList(new PlainImage(StandIn.image(context, adUnitId, IMAGE_WIDTH, IMAGE_HEIGHT)));
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getCallToAction() {
        return "Open";
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return images;
    }

    public MediaContent getMediaContent() {
        return new MediaContent() {
            @Override
            public boolean hasVideoContent() {
                return false;
            }

            @Override
            public float getAspectRatio() {
                return (float) IMAGE_WIDTH / IMAGE_HEIGHT;
            }
        };
    }

    public void destroy() {
        adListener = null;
    }

    void clicked() {
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    void shown() {
        if (!impressed) {
            impressed = true;
            StandIn.post(() -> {
                if (adListener != null) {
                    adListener.onAdImpression();
                }
            });
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }

    private static final class PlainImage extends Image {
        private final Drawable drawable;

        PlainImage(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public Uri getUri() {
            return null;
        }

        @Override
        public double getScale() {
            return 1.0;
        }
    }
}
