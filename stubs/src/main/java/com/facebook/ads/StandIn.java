// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
// Not a class of the real SDK: the plumbing that the stand-in classes of this package share.
package com.facebook.ads;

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

final class StandIn {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    /** Answers are given on the main thread, after the call that asked for them has returned. */
    static void post(Runnable answer) {
        MAIN.post(answer);
    }

    /** The creative: a text view showing what the ad was built from; a click on it is the ad's click. */
    static TextView creative(Context context, String text, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(colorOf(text));
        view.setTextColor(Color.WHITE);
        view.setOnClickListener(onClick);
        return view;
    }

    /** A plain image of the given size in a color derived from the seed. */
    static Drawable image(Context context, String seed, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colorOf(seed));
        return new BitmapDrawable(context != null ? context.getResources() : null, bitmap);
    }

    /** Runs the action once the view is on screen (now, or when it is attached to a window). */
    static void whenShown(View view, Runnable action) {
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

    /** The error a load without a placement id or bid payload gets. */
    static AdError noFill() {
        return new AdError(AdError.NO_FILL_ERROR_CODE, "No fill");
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static int colorOf(String seed) {
        return 0xFF000000 | (String.valueOf(seed).hashCode() & 0x7F7F7F);
    }
}
