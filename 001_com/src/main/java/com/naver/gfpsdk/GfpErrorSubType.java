package com.naver.gfpsdk;

/**
 * Error subTypes that may arise as a result of a ad load failure.
 * There are wide categories of errors such as {@link #NETWORK_ERROR} and {@link #SERVER_ERROR}.
 */
public final class GfpErrorSubType {

    /**
     * Unspecified error type.
     */
    public static final String UNSPECIFIED = "GFP_UNSPECIFIED_ERROR";

    /**
     * The ad request was unable to connect to the server.
     */
    public static final String NETWORK_ERROR = "GFP_NETWORK_ERROR";

    /**
     * The ad request received an unexpected response from the server.
     */
    public static final String SERVER_ERROR = "GFP_SERVER_ERROR";

    /**
     * The ad request received an unexpected data while handling the request.
     */
    public static final String INTERNAL_ERROR = "GFP_INTERNAL_ERROR";

    /**
     * The ad request failed to loading Ad of Provider within waiting time.
     */
    public static final String ADAPTER_LOAD_TIMEOUT = "GFP_ADAPTER_LOAD_TIMEOUT";

    /**
     * The ad request failed to loading ad schedule within waiting time.
     */
    public static final String REQUEST_TIMEOUT = "GFP_REQUEST_TIMEOUT";

    /**
     * Third-party ad provider is not registered.
     */
    public static final String NOT_REGISTERED_PROVIDER = "GFP_NOT_REGISTERED_PROVIDER";

    /**
     * ad provider is not found unkown ad-adapter.
     */
    public static final String NOT_FOUND_UNKNOWN_ADAPTER = "GFP_NOT_FOUND_UNKNOWN_ADAPTER";

    /**
     * ad provider is not found banner ad-adapter.
     */
    public static final String NOT_FOUND_BANNER_ADAPTER = "GFP_NOT_FOUND_BANNER_ADAPTER";

    /**
     * ad provider is not found video ad-adapter.
     */
    public static final String NOT_FOUND_VIDEO_ADAPTER = "GFP_NOT_FOUND_VIDEO_ADAPTER";

    /**
     * ad provider is not found native ad-adapter.
     */
    public static final String NOT_FOUND_NATIVE_ADAPTER = "GFP_NOT_FOUND_NATIVE_ADAPTER";

    /**
     * ad provider is not found rewarded ad-adapter.
     */
    public static final String NOT_FOUND_REWARDED_ADAPTER = "GFP_NOT_FOUND_REWARDED_ADAPTER";

    /**
     * ad provider is not found interstitial ad-adapter.
     */
    public static final String NOT_FOUND_INTERSTITIAL_ADAPTER =
            "GFP_NOT_FOUND_INTERSTITIAL_ADAPTER";

    /**
     * ad provider is not found combined ad-adapter.
     */
    public static final String NOT_FOUND_COMBINED_ADAPTER = "GFP_NOT_FOUND_COMBINED_ADAPTER";

    /**
     * Missing WebView Provider.
     */
    public static final String MISSING_WEBVIEW_PROVIDER = "GFP_MISSING_WEBVIEW_PROVIDER";

    /**
     * The ad request received missing param.
     */
    public static final String MISSING_PARAM = "GFP_MISSING_PARAM";

    /**
     * The ad request received invalid response property.
     */
    public static final String RECEIVED_INVALID_PROPERTY = "GFP_RECEIVED_INVALID_PROPERTY";

    /**
     * Third-party sdk initialize failed.
     */
    public static final String THIRD_PARTY_INIT_ERROR = "GFP_THIRD_PARTY_INIT_ERROR";

    /**
     * Inmobi native ad doesn't support the ad type.
     */
    public static final String INMOBI_NOT_SUPPORTED_NATIVE_AD_TYPE =
            "GFP_INMOBI_NOT_SUPPORTED_NATIVE_AD_TYPE";

    /**
     * Lifecycle Activity is null
     */
    public static final String NOT_FOUND_ACTIVITY = "GFP_NOT_FOUND_ACTIVITY";

    /**
     * No fill from service.
     */
    public static final String NO_FILL = "GFP_NO_FILL";

    /**
     * No fill ad-rule.
     */
    public static final String AD_RULE_NO_FILL = "GFP_AD_RULE_NO_FILL";

    /**
     * No fill ad-schedule.
     */
    public static final String AD_SCHEDULE_EMPTY = "GFP_AD_SCHEDULE_EMPTY";

    /**
     * Third-party ad provider fail to resolve ad-rule.
     */
    public static final String FAILED_TO_RESOLVE = "GFP_FAILED_TO_RESOLVE";

    /**
     * Third-party ad provider fail to untrack ad.
     */
    public static final String FAILED_TO_UNTRACK = "GFP_FAILED_TO_UNTRACK";

    /**
     * ad provider fail to render native ad.
     */
    public static final String FAILED_TO_RENDER_NATIVE_AD = "GFP_FAILED_TO_RENDER_NATIVE_AD";

    /**
     * ad provider fail to render rewarded ad.
     */
    public static final String FAILED_TO_RENDER_REWARDED_AD = "GFP_FAILED_TO_RENDER_REWARDED_AD";

    /**
     * ad provider fail to render interstitial ad.
     */
    public static final String FAILED_TO_RENDER_INTERSTITIAL_AD =
            "GFP_FAILED_TO_RENDER_INTERSTITIAL_AD";

    /**
     * ad provider is not found slot type provider.
     */
    public static final String NOT_SUPPORTED_SLOTS_TYPE = "GFP_NOT_SUPPORTED_SLOTS_TYPE";

    /**
     * ad provider is not found visual key provider.
     */
    public static final String NOT_SUPPORTED_VISUAL_KEY = "GFP_NOT_SUPPORTED_VISUAL_KEY";

    /**
     * ad provider is not bind slot to view.
     */
    public static final String FAILED_TO_BIND_SLOT_VIEW = "GFP_FAILED_TO_BIND_SLOT_VIEW";

    /**
     * ad provider have invalid slots response.
     */
    public static final String INVALID_SLOTS_RESPONSE = "GFP_INVALID_SLOTS_RESPONSE";
}
