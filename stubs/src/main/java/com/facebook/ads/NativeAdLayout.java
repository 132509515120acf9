// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context) {
        super(context);
    }
}
