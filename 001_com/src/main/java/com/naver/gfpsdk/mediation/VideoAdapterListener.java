package com.naver.gfpsdk.mediation;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.GfpError;

/**
 * Callbacks from a video adapter to the SDK. GfpVideoAdAdapter only calls the lifecycle methods
 * while active, but it always calls onLoadError and onStartError.
 */
public interface VideoAdapterListener {

  /**
   * The ad has been loaded successfully.
   *
   * @param adapter The adapter.
   */
  void onAdLoaded(@NonNull GfpVideoAdAdapter adapter);

  /**
   * The Ad was clicked.
   *
   * @param adapter The adapter.
   */
  void onAdClicked(@NonNull GfpVideoAdAdapter adapter);

  /**
   * The Ad has been started(played).
   *
   * @param adapter The adapter.
   */
  void onAdStarted(@NonNull GfpVideoAdAdapter adapter);

  /**
   * The ad has been resumed.
   *
   * @param adapter The adapter.
   */
  void onAdResumed(@NonNull GfpVideoAdAdapter adapter);

  /**
   * The ad has been paused.
   *
   * @param adapter The adapter.
   */
  void onAdPaused(@NonNull GfpVideoAdAdapter adapter);

  /**
   * The video Ad has been skipped.
   *
   * @param adapter The adapter.
   */
  void onAdSkipped(@NonNull GfpVideoAdAdapter adapter);

  /**
   * The video Ad has been completed.
   *
   * @param adapter The adapter.
   */
  void onAdCompleted(@NonNull GfpVideoAdAdapter adapter);

  /**
   * The Ad was failed to load.
   *
   * @param adapter The adapter.
   * @param error The error description.
   */
  void onLoadError(
      @NonNull GfpVideoAdAdapter adapter,
      @NonNull GfpError error);

  /**
   * The Ad fail to start.
   *
   * @param adapter The adapter.
   * @param error The error description.
   */
  void onStartError(
      @NonNull GfpVideoAdAdapter adapter,
      @NonNull GfpError error);

}
