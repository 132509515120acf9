package com.naver.gfpsdk;

/**
 * Receives the life of a video ad schedule, including requests to pause and resume the host's
 * content around ads.
 */
public interface VideoAdScheduleListener {

    /**
     * Called when video ad schedule loaded.
     *
     * @param response the result response of ad schedule
     */
    void onScheduleLoaded(VideoScheduleResponse response);

    /**
     * Called when resume content request.
     */
    void onContentResumeRequest();

    /**
     * Called when pause content request.
     */
    void onContentPauseRequest();

    /**
     * Called when video ad schedule completed.
     */
    void onScheduleCompleted();

    /**
     * Called when error occurs to ad schedule.
     *
     * @param error error of schedule
     */
    void onError(GfpError error);
}
