// Plain stand-in for Amazon Publisher Services (an ad service that cannot be had here): only the members 003's adapters call.
package com.amazon.device.ads;

import android.content.res.Resources;

public final class DTBAdUtil {
    private DTBAdUtil() {
    }

    public static int sizeToDevicePixels(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
