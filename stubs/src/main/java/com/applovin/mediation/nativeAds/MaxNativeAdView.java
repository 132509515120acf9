// Plain stand-in for AppLovin MAX (an ad service that cannot be had here): only the members 002's adapters call.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the binder's main view. Rendering a native ad into it puts each asset into the view the
 * binder names, and makes a click on any of those views the ad's click.
 */
public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        if (binder.mainView != null) {
            addView(binder.mainView);
        }
    }

    void render(MaxNativeAd nativeAd, View.OnClickListener onClick) {
        List<View> assetViews = new ArrayList<>();
        setText(binder.titleTextViewId, nativeAd.getTitle(), assetViews);
        setText(binder.bodyTextViewId, nativeAd.getBody(), assetViews);
        setText(binder.advertiserTextViewId, nativeAd.getAdvertiser(), assetViews);
        setText(binder.callToActionButtonId, nativeAd.getCallToAction(), assetViews);
        View icon = find(binder.iconImageViewId);
        if (icon instanceof ImageView && nativeAd.getIcon() != null) {
            ((ImageView) icon).setImageDrawable(nativeAd.getIcon().getDrawable());
            assetViews.add(icon);
        }
        View media = find(binder.mediaContentViewGroupId);
        if (media instanceof ViewGroup) {
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setImageDrawable(nativeAd.media);
            ((ViewGroup) media).removeAllViews();
            ((ViewGroup) media).addView(image, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            assetViews.add(media);
        }
        for (View view : assetViews) {
            view.setOnClickListener(onClick);
        }
    }

    private void setText(int id, String text, List<View> assetViews) {
        View view = find(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            assetViews.add(view);
        }
    }

    private View find(int id) {
        return id == View.NO_ID || binder.mainView == null ? null : binder.mainView.findViewById(id);
    }
}
