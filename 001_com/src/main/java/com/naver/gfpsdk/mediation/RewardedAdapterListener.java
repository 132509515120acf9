package com.naver.gfpsdk.mediation;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.GfpRewardItem;

/**
 * Callbacks from a rewarded adapter. onAdCompleted carries the reward item. Load failures and show
 * failures are reported separately.
 */
public interface RewardedAdapterListener {

  /**
   * The ad has been loaded successfully.
   *
   * @param adapter The adapter.
   */
  void onAdLoaded(@NonNull GfpRewardedAdAdapter adapter);

  /**
   * The Ad was failed to load.
   *
   * @param adapter The adapter.
   * @param error   The description of error.
   */
  void onAdFailedToLoad(
      @NonNull GfpRewardedAdAdapter adapter,
      @NonNull GfpError error
  );

  /**
   * The Ad has been started.
   *
   * @param adapter The adapter.
   */
  void onAdStarted(@NonNull GfpRewardedAdAdapter adapter);

  /**
   * The Ad was clicked.
   *
   * @param adapter The adapter.
   */
  void onAdClicked(@NonNull GfpRewardedAdAdapter adapter);

  /** The dismissed full screen content. */
  void onAdClosed(@NonNull GfpRewardedAdAdapter adapter);

  /**
   * The Ad has been completed.
   *
   * @param adapter    The adapter.
   * @param rewardItem The reward item.
   */
  void onAdCompleted(@NonNull GfpRewardedAdAdapter adapter, @NonNull GfpRewardItem rewardItem);

  /**
   * The Ad was failed to show full screen content.
   *
   * @param adapter The adapter.
   * @param error   The description of error.
   */
  void onAdFailedToShow(
      @NonNull GfpRewardedAdAdapter adapter,
      @NonNull GfpError error
  );

}
