// Plain stand-in for Amazon Publisher Services (an ad service that cannot be had here): only the members 003's adapters call.
package com.amazon.device.ads;

public final class SDKUtilities {
    private SDKUtilities() {
    }

    public static String getBidInfo(DTBAdResponse response) {
        return response.getBidInfo();
    }
}
