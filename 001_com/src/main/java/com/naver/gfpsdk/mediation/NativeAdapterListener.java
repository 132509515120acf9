package com.naver.gfpsdk.mediation;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.GfpError;

/**
 * Callbacks from a native adapter. onLoadError covers errors before the ad is accessed.
 * onStartError covers errors after access but before the ad is produced. Slot clicks are kept
 * separate from asset clicks.
 */
public interface NativeAdapterListener {

  /**
   * {@link GfpNativeAdAdapter#requestAd} 요청에 대한 광고 응답이 있는 경우.
   *
   * @param adapter 광고 어댑터
   * @param nativeNormalApi 네이티브 관련 데이터 수신 api
   */
  void onAdLoaded(@NonNull GfpNativeAdAdapter adapter, @NonNull NativeNormalApi nativeNormalApi);

  /**
   * 광고 클릭시
   *
   * @param adapter 광고 어댑터
   */
  void onAdClicked(@NonNull GfpNativeAdAdapter adapter);

  /**
   * 광고 영역 클릭시
   *
   * @param adapter 광고 어댑터
   * @param adSlot 에셋이 아닌 광고 영역 클릭시
   */
  void onAdSlotClicked(@NonNull GfpNativeAdAdapter adapter, int adSlot);

  /**
   * 노출 되었을시 호출
   *
   * @param adapter 광고 어댑터
   */
  void onAdImpression(@NonNull GfpNativeAdAdapter adapter);

  /**
   * 광고 자산이 만들어진이후
   *
   * @param adapter 광고 어댑터
   */
  void onAdRendered(@NonNull GfpNativeAdAdapter adapter);

  /**
   * 광고 음소거시
   *
   * @param adapter 광고 어댑터
   */
  void onAdMuted(@NonNull GfpNativeAdAdapter adapter);

  /**
   * 광고 접근 이전에 생긴 에러
   *
   * @param adapter 광고 어댑터
   * @param error   에러 내용
   */
  void onLoadError(@NonNull GfpNativeAdAdapter adapter, @NonNull GfpError error);

  /**
   * 광고 접근 이후, 광고 생산 이전에 생긴 에러
   *
   * @param adapter 광고 어댑터
   * @param error   GfpError
   */
  void onStartError(@NonNull GfpNativeAdAdapter adapter, @NonNull GfpError error);
}
