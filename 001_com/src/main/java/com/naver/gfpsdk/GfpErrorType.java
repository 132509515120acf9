package com.naver.gfpsdk;

/**
 * Error types used in GFP SDK.
 */
public enum GfpErrorType {

    /**
     * Internal GFP adError
     */
    INTERNAL_ERROR(1000, "Internal adError."),
    /**
     * GFP SDK initialization error
     */
    INIT_ERROR(2000, "Initialization adError."),
    /**
     * Invalid GFP SDK initialization parameter
     */
    INIT_PARAM_ERROR(2100, "Error caused by parameter during initialization."),
    /**
     * Provider errors occurred during GFP SDK initialization.
     */
    INIT_PROVIDER_ERROR(2200, "Error caused by provider during initialization."),
    /**
     * Unknown provider error occurred during initialization.
     */
    INIT_UNKNOWN_PROVIDER_ERROR(2210, "Error caused by unknown provider during initialization."),
    /**
     * Banner provider errors occurred during initialization.
     */
    INIT_BANNER_PROVIDER_ERROR(2220, "Error caused by banner provider during initialization."),
    /**
     * Video provider errors occurred during initialization.
     */
    INIT_VIDEO_PROVIDER_ERROR(2230, "Error caused by video provider during initialization."),
    /**
     * Native provider errors occurred during initialization.
     */
    INIT_NATIVE_PROVIDER_ERROR(2240, "Error caused by native provider during initialization."),
    /**
     * Combined provider errors occurred during initialization.
     */
    INIT_COMBINED_PROVIDER_ERROR(2250, "Error caused by combined provider during initialization."),
    /**
     * Invalid initialApi parameter
     */
    INIT_API_PARAM_ERROR(2300, "Error caused by parameter during initialApi."),
    /**
     * Error occurred during initialApi invocation
     */
    INIT_API_REQUEST_ERROR(2310, "Error during initialApi request."),
    /**
     * Error occurred during parsing initialApi response
     */
    INIT_API_PARSE_ERROR(2320, "Error during initialApi response parse."),
    /**
     * GFP SDK loading error
     */
    LOAD_ERROR(3000, "Load adError."),
    /**
     * Invalid GFP SDK loading parameter
     */
    LOAD_PARAM_ERROR(3100, "Error caused by parameter during loading."),
    /**
     * The ad unit ID is missing or empty.
     */
    LOAD_MISSING_AD_UNIT_ID_ERROR(3110, "Unable to serve ad due to missing or empty ad unit ID."),
    /**
     * Invalid {@link AdParam} is set.
     */
    LOAD_INVALID_AD_PARAM_ERROR(3120, "Failed due to invalid ad parameter."),
    /**
     * An ad has already been requested for the ad unit id.
     */
    LOAD_ALREADY_LOADED_AD_PARAM(3130, "Ad has already been requested for the ad unit id."),
    /**
     * Error related to GFP SDK waterfall
     */
    LOAD_WF_ERROR(3200, "Error related to waterfall list processing."),
    /**
     * Error related to waterfall list request
     */
    LOAD_REQUEST_WF_ERROR(3210, "Error during waterfall list request."),
    /**
     * Error occurred while parsing waterfall list
     */
    LOAD_PARSE_WF_ERROR(3220, "Error during waterfall list parse."),
    /**
     * GFP SDK loading error related to ad selection
     */
    LOAD_AD_SELECTION_ERROR(3300, "Ad selection is failed."),
    /**
     * No ads are selected
     */
    LOAD_NO_FILL_ERROR(3310, "No ads found."),
    /**
     * The rendering type is not supported.
     */
    LOAD_NOT_SUPPORTED_RENDERING_TYPE(3320, "Not supported rendering type."),
    /**
     * GFP SDK timeout
     */
    LOAD_REQUEST_TIMEOUT_ERROR(3400, "Network failed to respond in a timely manner."),
    /**
     * GFP SDK video ad errors
     */
    VIDEO_ERROR(4000, "Video adError."),
    /**
     * GFP SDK video playback error
     */
    VIDEO_PLAYBACK_ERROR(4100, "Error playing a video."),
    /**
     * GFP SDK native ad errors
     */
    NATIVE_ERROR(5000, "Native adError."),
    /**
     * GFP SDK errors occurred while rendering native ads
     */
    NATIVE_RENDERING_ERROR(5100, "Native rendering adError."),
    /**
     * GFP SDK rewarded ad errors
     */
    REWARDED_ERROR(6000, "Rewarded adError"),
    /**
     * GFP SDK errors occurred while rendering rewarded ads
     */
    REWARDED_RENDERING_ERROR(6100, "Error rendering a rewarded video."),
    /**
     * GFP SDK interstitial ad errors
     */
    INTERSTITIAL_ERROR(7000, "Interstitial adError."),
    /**
     * GFP SDK errors occurred while rendering interstitial ads
     */
    INTERSTITIAL_RENDERING_ERROR(7100, "Error rendering a interstitial."),
    /**
     * GFP SDK video ad schedule errors
     */
    VIDEO_SCHEDULE_ERROR(9000, "Video ad schedule error."),
    /**
     * GFP SDK video ad schedule parameter error
     */
    VIDEO_SCHEDULE_PARAM_ERROR(9100, "Error caused by parameter during schedule."),
    /**
     * Unable to request video ad schedule info due to missing or empty ad schedule ID
     */
    VIDEO_SCHEDULE_MISSING_AD_SCHEDULE_ID_ERROR(9110, "Unable to serve ad due to missing or empty ad schedule ID."),
    /**
     * Unable to request video ad schedule info due to invalid ad schedule parameter
     */
    VIDEO_SCHEDULE_INVALID_AD_SCHEDULE_PARAM_ERROR(9120, "Failed due to invalid ad schedule parameter."),
    /**
     * Error related to video ad schedule info request
     */
    VIDEO_SCHEDULE_REQUEST_ERROR(9210, "Error during video ad schedule info request."),
    /**
     * Error related to video ad schedule info parsing
     */
    VIDEO_SCHEDULE_PARSE_ERROR(9220, "Error during video ad schedule info parse.");

    /**
     * Codes are grouped by thousands: 1xxx internal, 2xxx initialization, 3xxx load, 4xxx video,
     * 5xxx native, 6xxx rewarded, 7xxx interstitial and 9xxx video schedule. Within a group the
     * hundreds pick a sub-area and the tens a specific case. For example, the 2200 provider errors
     * split into 2210 through 2250 by provider kind.
     */
    public final int errorCode;
    /**
     * This text is the same for every error of this type, so it says nothing about the specific
     * cause of one failure.
     */
    public final String defaultErrorMessage;

    /**
     * Nothing here checks that codes are unique; the codes shown all differ. A new constant has to
     * stay inside its group's range to keep the grouping meaningful.
     */
    GfpErrorType(int errorCode, String defaultErrorMessage) {
        this.errorCode = errorCode;
        this.defaultErrorMessage = defaultErrorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDefaultErrorMessage() {
        return defaultErrorMessage;
    }

    /**
     * A new array is built on each call, so a caller may change it without affecting other
     * callers. The list is written out by hand rather than taken from values(), so a constant
     * added to the enum is missing here until it is also listed below.
     */
    public static GfpErrorType[] getAllTypes() {
        // The entries follow the declaration order, and the group markers follow the code ranges:
        // 38 entries, one per declared constant.
        return new GfpErrorType[]{
            GfpErrorType.INTERNAL_ERROR,
            // init
            GfpErrorType.INIT_ERROR,
            GfpErrorType.INIT_PARAM_ERROR,
            GfpErrorType.INIT_PROVIDER_ERROR,
            GfpErrorType.INIT_UNKNOWN_PROVIDER_ERROR,
            GfpErrorType.INIT_BANNER_PROVIDER_ERROR,
            GfpErrorType.INIT_VIDEO_PROVIDER_ERROR,
            GfpErrorType.INIT_NATIVE_PROVIDER_ERROR,
            GfpErrorType.INIT_COMBINED_PROVIDER_ERROR,
            GfpErrorType.INIT_API_PARAM_ERROR,
            GfpErrorType.INIT_API_REQUEST_ERROR,
            GfpErrorType.INIT_API_PARSE_ERROR,
            // load
            GfpErrorType.LOAD_ERROR,
            GfpErrorType.LOAD_PARAM_ERROR,
            GfpErrorType.LOAD_MISSING_AD_UNIT_ID_ERROR,
            GfpErrorType.LOAD_INVALID_AD_PARAM_ERROR,
            GfpErrorType.LOAD_ALREADY_LOADED_AD_PARAM,
            GfpErrorType.LOAD_WF_ERROR,
            GfpErrorType.LOAD_REQUEST_WF_ERROR,
            GfpErrorType.LOAD_PARSE_WF_ERROR,
            GfpErrorType.LOAD_AD_SELECTION_ERROR,
            GfpErrorType.LOAD_NO_FILL_ERROR,
            GfpErrorType.LOAD_NOT_SUPPORTED_RENDERING_TYPE,
            GfpErrorType.LOAD_REQUEST_TIMEOUT_ERROR,
            // video
            GfpErrorType.VIDEO_ERROR,
            GfpErrorType.VIDEO_PLAYBACK_ERROR,
            // native
            GfpErrorType.NATIVE_ERROR,
            GfpErrorType.NATIVE_RENDERING_ERROR,
            // rewarded
            GfpErrorType.REWARDED_ERROR,
            GfpErrorType.REWARDED_RENDERING_ERROR,
            // interstitial
            GfpErrorType.INTERSTITIAL_ERROR,
            GfpErrorType.INTERSTITIAL_RENDERING_ERROR,
            // schedule
            GfpErrorType.VIDEO_SCHEDULE_ERROR,
            GfpErrorType.VIDEO_SCHEDULE_PARAM_ERROR,
            GfpErrorType.VIDEO_SCHEDULE_MISSING_AD_SCHEDULE_ID_ERROR,
            GfpErrorType.VIDEO_SCHEDULE_INVALID_AD_SCHEDULE_PARAM_ERROR,
            GfpErrorType.VIDEO_SCHEDULE_REQUEST_ERROR,
            GfpErrorType.VIDEO_SCHEDULE_PARSE_ERROR,
        };
    }
}
