/*
 * Base adapter for video ads. requestAd stores the mutable video param, its click handler and the
 * listener, then hands off to internalRequestAd; preRequestAd checks those stored values.
 * Subclasses report playback through the final adXxx callbacks: each logs, then, only while
 * isActive() holds, fires an adapter event and usually forwards to the listener. Load and start
 * errors are reported and forwarded without the isActive check. The listener is always read
 * through getAdapterListener, which puts in a no-op listener when none is set. VAST and media-file
 * milestones go to AdDebuggerEventStore through reportVideoEvent.
 */
package com.naver.gfpsdk.mediation;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.AdParam;
import com.naver.gfpsdk.EventTrackingStatType;
import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.internal.AdDebuggerEventStore;
import com.naver.gfpsdk.internal.AdFormat;
import com.naver.gfpsdk.internal.EventReporterQueries;
import com.naver.gfpsdk.internal.EventTracker;
import com.naver.gfpsdk.internal.EventType;
import com.naver.gfpsdk.internal.PickedAd;
import com.naver.gfpsdk.internal.VideoAdMutableParam;

import org.json.JSONObject;

public abstract class GfpVideoAdAdapter extends GfpAdAdapter {

  public static final String logTag = "GfpVideoAdAdapter";

  /**
   * Set by requestAd; preRequestAd rejects a null value or one whose video options carry no linear
   * ad type.
   */
  protected VideoAdMutableParam videoAdMutableParam;

  /**
   * Public for tests; destroy clears it, and getAdapterListener then puts in an empty listener on
   * next access.
   */
  @VisibleForTesting
  public VideoAdapterListener adapterListener;

  public GfpVideoAdAdapter(
      @NonNull Context context,
      @NonNull AdParam adParam,
      @NonNull PickedAd pickedAd,
      @NonNull EventTracker eventTracker,
      @NonNull Bundle extraParameters
  ) {
    super(context, adParam, pickedAd, eventTracker, extraParameters);
  }

  /**
   * 광고를 요청합니다.
   *
   * @param videoAdMutableParam 광고 정보
   * @param adapterListener 광고 수신 리스너
   */
  public final void requestAd(
      @NonNull VideoAdMutableParam videoAdMutableParam,
      @NonNull VideoAdapterListener adapterListener) {
    // All three fields are assigned before internalRequestAd runs; preRequestAd expects the param
    // and listener to be non-null.
    this.videoAdMutableParam = videoAdMutableParam;
    this.clickHandler = videoAdMutableParam.getClickHandler();
    this.adapterListener = adapterListener;
    internalRequestAd();
  }

  @Override
  @CallSuper
  public void preRequestAd() throws Exception {
    // Superclass checks run first, then the video-specific ones, each failing with its message
    // when the value is null.
    super.preRequestAd();

    // Video Ad Mutable Param
    Validate.checkNotNull(videoAdMutableParam, "Video ad mutable param is null.");
    // getVideoAdOptions() is dereferenced directly, so it must be non-null as well.
    Validate.checkNotNull(videoAdMutableParam.getVideoAdOptions().getLinearAdType(),
        "Linear ad type is null.");

    // Adapter Listener
    Validate.checkNotNull(adapterListener, "Adapter listener is null.");
  }

  /**
   * 인스트림 동영상 플레이어 컨트롤러를 반환합니다.
   */
  public abstract InStreamVideoPlayerController getPlayerController();

  /**The Ad has been requested successfully. */
  public final void adRequested() {
    NasLogger.i(logTag, createEventLogMessage("adRequested"));

    // Once the adapter is inactive the event is dropped; only the log line above is written in
    // every case.
    if (isActive()) {
      fireEvent(AdapterEventType.REQUESTED_TO_PROVIDER, null);
    }
  }

  /**The Ad has been loaded successfully. */
  public final void adLoaded() {
    NasLogger.i(logTag, createEventLogMessage("adLoaded"));

    if (isActive()) {
      // State is saved as LOADED before the listener is told.
      saveState(AdapterState.LOADED);
      getAdapterListener().onAdLoaded(this);
    }

    // This tracking sits outside the isActive guard, so the ack impression is sent even when
    // inactive; a missing adcall_response_time entry reads as 0 from the Bundle.
    final EventReporterQueries eventData = new EventReporterQueries.Builder()
        .setResponseTimeMillis(getAckImpressionTimeMillis())
        .setCreativeType(AdFormat.VIDEO)
        .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
        .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
        .setEventTrackingStatType(EventTrackingStatType.NORMAL)
        .build();
    eventReporter.trackAckImpression(eventData);
  }

  /**The Ad was clicked. */
  @Override
  public final void adClicked() {
    NasLogger.i(logTag, createEventLogMessage("adClicked"));

    if (isActive()) {
      // Superclass click handling runs before the CLICKED event and the listener callback.
      super.adClicked();

      final EventReporterQueries eventData = new EventReporterQueries.Builder()
          .setCreativeType(AdFormat.VIDEO)
          .build();
      fireEvent(AdapterEventType.CLICKED, eventData);
      getAdapterListener().onAdClicked(this);
    }
  }

  /**The ad has been attached to the video player. */
  public final void adAttached() {
    NasLogger.i(logTag, createEventLogMessage("adAttached"));

    if (isActive()) {
      final EventReporterQueries eventData = new EventReporterQueries.Builder().setCreativeType(AdFormat.VIDEO).build();
      fireEvent(AdapterEventType.ATTACHED, eventData);
    }
  }

  /**The Ad has been started(played). */
  public final void adStarted() {
    NasLogger.i(logTag, createEventLogMessage("adStarted"));

    if (isActive()) {
      final EventReporterQueries eventData = new EventReporterQueries.Builder()
          .setCreativeType(AdFormat.VIDEO)
          .build();
      // Playback start is reported as the rendered-impression event.
      fireEvent(AdapterEventType.OCCURRED_RENDERED_IMPRESSION, eventData);
      getAdapterListener().onAdStarted(this);
    }
  }

  /**The ad is visible after impression occurred. */
  public final void adViewableImpression() {
    NasLogger.i(logTag, createEventLogMessage("adViewableImpression"));

    if (isActive()) {
      final EventReporterQueries eventData = new EventReporterQueries.Builder()
          .setCreativeType(AdFormat.VIDEO)
          .build();
      fireEvent(AdapterEventType.OCCURRED_VIEWABLE_IMPRESSION, eventData);
    }
  }

  /**The ad has been resumed. */
  public final void adResumed() {
    NasLogger.i(logTag, createEventLogMessage("adResumed"));

    if (isActive()) {
      fireEvent(AdapterEventType.RESUMED, null);
      getAdapterListener().onAdResumed(this);
    }
  }

  /**The Ad has been paused. */
  public final void adPaused() {
    NasLogger.i(logTag, createEventLogMessage("adPaused"));

    if (isActive()) {
      fireEvent(AdapterEventType.PAUSED, null);
      getAdapterListener().onAdPaused(this);
    }
  }

  /**The video Ad has been skipped. */
  public final void adSkipped() {
    NasLogger.i(logTag, createEventLogMessage("adSkipped"));

    if (isActive()) {
      fireEvent(AdapterEventType.SKIPPED, null);
      getAdapterListener().onAdSkipped(this);
    }
  }

  /**The video Ad has been completed. */
  public final void adCompleted() {
    NasLogger.i(logTag, createEventLogMessage("adCompleted"));

    if (isActive()) {
      fireEvent(AdapterEventType.COMPLETED, null);
      getAdapterListener().onAdCompleted(this);
    }
  }

  /**
   * The ad has been requested to start playing.
   */
  public final void adRequestedToStart() {
    NasLogger.i(logTag, createEventLogMessage("adRequestedToStart"));

    if (isActive()) {
      // Only records the RENDERED state; no event is fired and the listener is not called.
      saveState(AdapterState.RENDERED);
    }
  }

  /**The Ad was failed to load. */
  @Override
  public void adLoadError(@NonNull GfpError error) {
    // Errors are reported and forwarded whatever isActive returns; timing comes from
    // getLoadErrorTimeMillis.
    final EventReporterQueries eventData = new EventReporterQueries.Builder()
        .setResponseTimeMillis(getLoadErrorTimeMillis())
        .setError(error)
        .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
        .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
        .build();
    fireErrorEvent(AdapterErrorType.OCCURRED_LOAD_ERROR, eventData);
    getAdapterListener().onLoadError(this, error);
  }

  /**The Ad fail to start. */
  @Override
  public void adStartError(@NonNull GfpError error) {
    // Same pattern as load errors, but timed by getStartErrorTimeMillis and reported as a start
    // error.
    final EventReporterQueries eventData = new EventReporterQueries.Builder()
        .setResponseTimeMillis(getStartErrorTimeMillis())
        .setError(error)
        .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
        .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
        .build();
    fireErrorEvent(AdapterErrorType.OCCURRED_START_ERROR, eventData);
    getAdapterListener().onStartError(this, error);
  }

  /**The VAST request has been made. */
  public void onRequestVast(@NonNull String vastUrl) {
    // Records VIDEO_VAST_REQUESTED with a payload of one entry, key vastUrl, holding the given
    // URL.
    reportVideoEvent(EventType.VIDEO_VAST_REQUESTED, "vastUrl", vastUrl);
  }

  /**The VAST response has been received. */
  public void onVastReceived(@NonNull String vastUrl) {
    reportVideoEvent(EventType.VIDEO_VAST_RECEIVED, "vastUrl", vastUrl);
  }

  /**The media file has played. */
  public void onMediaFilePlayed(@NonNull String mediaFileUrl) {
    reportVideoEvent(EventType.VIDEO_MEDIA_PLAYED, "mediaFileUrl", mediaFileUrl);
  }

  @Override
  @CallSuper
  public void destroy() {
    // After superclass teardown the listener reference is released; later callbacks reach a fresh
    // no-op listener from getAdapterListener.
    super.destroy();
    adapterListener = null;
  }

  public final VideoAdapterListener getAdapterListener() {
    // Installs an empty listener lazily, so callbacks arriving before requestAd or after destroy
    // do nothing instead of failing on a null listener.
    if (adapterListener == null) {
      adapterListener = new VideoAdapterListener() {
        @Override
        public void onAdLoaded(@NonNull GfpVideoAdAdapter adapter) {
        }

        @Override
        public void onAdClicked(@NonNull GfpVideoAdAdapter adapter) {
        }

        @Override
        public void onAdStarted(@NonNull GfpVideoAdAdapter adapter) {
        }

        @Override
        public void onAdResumed(@NonNull GfpVideoAdAdapter adapter) {
        }

        @Override
        public void onAdPaused(@NonNull GfpVideoAdAdapter adapter) {
        }

        @Override
        public void onAdSkipped(@NonNull GfpVideoAdAdapter adapter) {
        }

        @Override
        public void onAdCompleted(@NonNull GfpVideoAdAdapter adapter) {
        }

        @Override
        public void onLoadError(@NonNull GfpVideoAdAdapter adapter, @NonNull GfpError error) {
        }

        @Override
        public void onStartError(@NonNull GfpVideoAdAdapter adapter, @NonNull GfpError error) {
        }
      };
    }
    return adapterListener;
  }

  public final void reportVideoEvent(EventType eventType, String key, String value) {
    // Without an ad call id there is nothing to attach the event to, so it is dropped.
    final String adCallId = getAdCallId();
    if (adCallId == null) {
      return;
    }

    final String adUnitId = adParam.getAdUnitId();
    AdDebuggerEventStore.INSTANCE
        .logAdCallEvent(adCallId, eventType, adUnitId, false, () -> {
          try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, value);
            return jsonObject.toString();
          } catch (Exception ignored) {
          }
          // If building the JSON throws, for example because put is given a null key, an empty
          // JSON object string is returned.
          return "{}";
        });
  }
}
