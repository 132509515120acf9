// Plain stand-in for Google Mobile Ads (an ad service that cannot be had here): only the members 007's adapters call.
// Not a class of the real SDK: the plumbing that the stand-in classes of this package tree share.
package com.google.android.gms.ads;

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

public final class StandIn {
    public static final String DOMAIN = "com.google.android.gms.ads";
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

    /** A full-screen ad: a dialog over the activity; a click on it is the ad's click, closing it (back) dismisses it. */
    public static void showFullScreen(Activity activity, String text, Runnable clicked, Runnable dismissed) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(creative(activity, text, v -> clicked.run()));
        dialog.setOnDismissListener(d -> dismissed.run());
        dialog.show();
    }

    /** What an ad built from a request shows: the ad unit, then the content URL or the keywords. */
    public static String describe(String adUnitId, AdRequest request) {
        String about = about(request);
        return about.isEmpty() ? adUnitId : adUnitId + "\n" + about;
    }

    /** The content URL of the request, or else its keywords. */
    public static String about(AdRequest request) {
        return request == null ? "" : request.getContentUrl() != null
                ? request.getContentUrl() : String.join(", ", request.getKeywords());
    }

    static int colorOf(String seed) {
        return 0xFF000000 | (String.valueOf(seed).hashCode() & 0x7F7F7F);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
