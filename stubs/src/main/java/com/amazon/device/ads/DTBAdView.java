// Plain stand-in for Amazon Publisher Services (an ad service that cannot be had here): only the members 003's adapters call.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner rendered from the bid info of a bid response. Fetching with bid info fills the view with
 * a creative that shows it; a click on it is reported, and the impression once the loaded view is
 * on screen. Fetching without bid info fails.
 */
public class DTBAdView extends FrameLayout {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private DTBAdBannerListener listener;
    private boolean impressed;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void fetchAd(String bidInfo) {
        MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            if (bidInfo == null || bidInfo.trim().isEmpty()) {
                listener.onAdFailed(this);
                return;
            }
            TextView creative = new TextView(getContext());
            creative.setText(bidInfo);
            creative.setGravity(Gravity.CENTER);
            creative.setBackgroundColor(0xFF000000 | (bidInfo.hashCode() & 0x7F7F7F));
            creative.setTextColor(Color.WHITE);
            creative.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(this);
                }
            });
            removeAllViews();
            addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            impressed = false;
            listener.onAdLoaded(this);
            reportImpressionIfShown();
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpressionIfShown();
    }

    private void reportImpressionIfShown() {
        if (getChildCount() > 0 && !impressed && isAttachedToWindow()) {
            impressed = true;
            MAIN.post(() -> {
                if (listener != null) {
                    listener.onImpressionFired(this);
                }
            });
        }
    }
}
