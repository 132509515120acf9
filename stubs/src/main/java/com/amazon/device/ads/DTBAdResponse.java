// Plain stand-in for Amazon Publisher Services (an ad service that cannot be had here): only the members 003's adapters call.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bid response. The real SDK makes it from a bid request that no adapter sends (the app does);
 * here the app or test makes it with the constructor below, which the real SDK does not offer.
 */
public class DTBAdResponse {
    private final String crid;
    private final String bidInfo;
    private final List<DTBAdSize> adSizes;
    private final Map<String, List<String>> displayParams;
    private final Map<String, String> videoParams;

    public DTBAdResponse(String crid, String bidInfo, List<DTBAdSize> adSizes,
            Map<String, List<String>> displayParams, Map<String, String> videoParams) {
        this.crid = crid;
        this.bidInfo = bidInfo;
        this.adSizes = new ArrayList<>(adSizes);
        this.displayParams = new HashMap<>(displayParams);
        this.videoParams = new HashMap<>(videoParams);
    }

    public List<DTBAdSize> getDTBAds() {
        return adSizes;
    }

    public String getCrid() {
        return crid;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return displayParams;
    }

    public Map<String, String> getDefaultVideoAdsRequestCustomParams() {
        return videoParams;
    }

    String getBidInfo() {
        return bidInfo;
    }
}
