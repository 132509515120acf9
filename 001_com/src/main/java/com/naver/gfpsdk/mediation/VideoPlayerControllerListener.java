package com.naver.gfpsdk.mediation;

import androidx.annotation.Nullable;

import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.internal.NativeImageTracker;

import java.util.List;

/**
 * Events from an in-stream video player controller. Both onAdClicked overloads default to doing
 * nothing, so implementers override only the one they use.
 */
public interface VideoPlayerControllerListener {

  /**
   * The video Ad has been loaded successfully.
   */
  void onAdLoaded();

  /**
   * The video Ad has been started.
   */
  void onAdStarted();

  /**
   * The video Ad has been clicked.
   */
  default void onAdClicked() {
  }

  /**
   * The video Ad has been clicked.
   */
  default void onAdClicked(@Nullable List<NativeImageTracker> nativeTrackerList, String adEvent) {
  }

  /**
   * The video Ad has been resumed.
   */
  void onAdResumed();

  /**
   * The video Ad has been paused.
   */
  void onAdPaused();

  /**
   * The video Ad has been skipped.
   */
  void onAdSkipped();

  /**
   * The video Ad has been completed.
   */
  void onAdCompleted();

  /**
   * The video Ad has been requested to start playing.
   */
  void onAdRequestedToStart();

  /**
   * The ad is visible after impression occurred.
   */
  void onAdViewableImpression();

  /**
   * Ad Error During Video Playback.
   */
  void onError(GfpError error);
}
