package com.naver.gfpsdk.mediation;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.GfpError;

/**
 * Callbacks from an interstitial adapter. Load failures and show failures are reported through
 * separate methods.
 */
public interface InterstitialAdapterListener {

  /**
   * The ad has been loaded successfully.
   *
   * @param adapter The adapter.
   */
  void onAdLoaded(@NonNull GfpInterstitialAdAdapter adapter);

  /**
   * The Ad was failed to load.
   *
   * @param adapter The adapter.
   * @param error The description of error.
   */
  void onAdFailedToLoad(
      @NonNull GfpInterstitialAdAdapter adapter,
      @NonNull GfpError error
  );

  /**
   * The Ad has been started.
   *
   * @param adapter The adapter.
   */
  void onAdStarted(@NonNull GfpInterstitialAdAdapter adapter);

  /**
   * The Ad was clicked.
   *
   * @param adapter The adapter.
   */
  void onAdClicked(@NonNull GfpInterstitialAdAdapter adapter);

  /** The dismissed full screen content. */
  void onAdClosed(@NonNull GfpInterstitialAdAdapter adapter);

  /**
   * The Ad was failed to show full screen content.
   *
   * @param adapter The adapter.
   * @param error The description of error.
   */
  void onAdFailedToShow(
      @NonNull GfpInterstitialAdAdapter adapter,
      @NonNull GfpError error
  );

}
