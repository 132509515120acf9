// Plain stand-in for AppLovin MAX (an ad service that cannot be had here): only the members 002's adapters call.
// Not a class of the real SDK: the plumbing that the stand-in classes of this package tree share.
package com.applovin.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.nativeAds.MaxNativeAd;

import java.util.Map;

public final class StandIn {
    /** The extra parameter in which the adapters pass the bid price (CPM). */
    private static final String BID_PRICE_KEY = "jC7Fp";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    /** Answers are given on the main thread, after the call that asked for them has returned. */
    public static void post(Runnable answer) {
        MAIN.post(answer);
    }

    /** The creative: a text view showing what the ad was built from; a click on it is the ad's click. */
    public static TextView creative(Context context, String text, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(colorOf(text));
        view.setTextColor(Color.WHITE);
        view.setOnClickListener(onClick);
        return view;
    }

    /** A plain image of the given size in a color derived from the seed. */
    public static Drawable image(Context context, String seed, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colorOf(seed));
        return new BitmapDrawable(context != null ? context.getResources() : null, bitmap);
    }

    /** A full-screen ad: a dialog over the activity; a click on it is the ad's click, closing it (back) hides it. */
    public static void showFullScreen(Activity activity, String text, Runnable clicked, Runnable hidden) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(creative(activity, text, v -> clicked.run()));
        dialog.setOnDismissListener(d -> hidden.run());
        dialog.show();
    }

    /** Runs the action once the view is on screen (now, or when it is attached to a window). */
    public static void whenShown(View view, Runnable action) {
        if (view.isAttachedToWindow()) {
            action.run();
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                action.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The revenue of one impression sold at the bid price passed in the extra parameters (0 without one). */
    public static double revenueOf(Map<String, String> extraParameters) {
        try {
            return Math.max(0.0, Double.parseDouble(extraParameters.get(BID_PRICE_KEY))) / 1000.0;
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    private static int colorOf(String seed) {
        return 0xFF000000 | (String.valueOf(seed).hashCode() & 0x7F7F7F);
    }

    /** A loaded ad. */
    public static final class Ad implements MaxAd {
        private final String adUnitId;
        private final AppLovinSdkUtils.Size size;
        private final double revenue;
        private final MaxNativeAd nativeAd;

        public Ad(String adUnitId, AppLovinSdkUtils.Size size, double revenue, MaxNativeAd nativeAd) {
            this.adUnitId = adUnitId;
            this.size = size;
            this.revenue = revenue;
            this.nativeAd = nativeAd;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public AppLovinSdkUtils.Size getSize() {
            return size;
        }

        @Override
        public double getRevenue() {
            return revenue;
        }

        @Override
        public MaxNativeAd getNativeAd() {
            return nativeAd;
        }
    }

    /** The SDK's errors: no fill (204) for a load without an ad unit id, not ready (-24) for a show without a loaded ad. */
    public static final class Error implements MaxError {
        public static final Error NO_FILL = new Error(204, "No Fill");
        public static final Error NOT_READY = new Error(-24, "Attempting to show ad that is not ready");

        private final int code;
        private final String message;

        private Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Object getWaterfall() {
            return null;
        }
    }

    /** The reward of an ad unit that has none configured, as the SDK gives it. */
    public static final MaxReward DEFAULT_REWARD = new MaxReward() {
        @Override
        public String getLabel() {
            return "";
        }

        @Override
        public int getAmount() {
            return 0;
        }
    };
}
