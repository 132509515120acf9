package com.naver.gfpsdk.mediation;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.ExpandableAdEvent;
import com.naver.gfpsdk.GfpError;

/**
 * Callbacks from a native simple adapter. onLoadError means nothing was received. onStartError
 * means the ad was received but failed before rendering. Expandable events may require resizing
 * the host ViewGroup.
 */
public interface NativeSimpleAdapterListener {

  /**
   * 네이티브 광고를 성공적으로 로드하면 호출됩니다.
   *
   * @param adapter         광고 어댑터
   * @param nativeSimpleApi 네이티브 광고 데이터 api
   */
  void onAdLoaded(@NonNull GfpNativeSimpleAdAdapter adapter, @NonNull NativeSimpleApi nativeSimpleApi);

  /**
   * 광고 클릭시
   *
   * @param adapter 광고 어댑터
   */
  void onAdClicked(@NonNull GfpNativeSimpleAdAdapter adapter);

  /**
   * 광고를 성공적으로 노출하면 호출됩니다.
   *
   * @param adapter 광고 어댑터
   */
  void onAdImpression(@NonNull GfpNativeSimpleAdAdapter adapter);

  /**
   * 광고뷰 렌더링이 성공적으로 이루어지면 호출됩니다.
   *
   * @param adapter 광고 어댑터
   */
  void onAdRendered(@NonNull GfpNativeSimpleAdAdapter adapter);

  /**
   * 광고를 음소거하면 호출됩니다.
   *
   * @param adapter 광고 어댑터
   */
  void onAdMuted(@NonNull GfpNativeSimpleAdAdapter adapter);

  /**
   * 광고 수신 이전에 오류가 발생하면 호출됩니다.
   *
   * @param adapter 광고 어댑터
   * @param error   발생한 오류 정보
   */
  void onLoadError(@NonNull GfpNativeSimpleAdAdapter adapter, @NonNull GfpError error);

  /**
   * 광고가 정상적으로 수신된 이후, 광고뷰 렌더링 이전에 오류가 발생하면 호출됩니다.
   *
   * @param adapter 광고 어댑터
   * @param error   발생한 오류 정보
   */
  void onStartError(@NonNull GfpNativeSimpleAdAdapter adapter, @NonNull GfpError error);

  /**
   * 확장형 광고 이벤트가 발생하면 호출됩니다.
   * 필요한 경우 해당 콜백에 반응하여 ViewGroup의 레이아웃 파라미터(e.g. width, height)를 변경할 수 있습니다.
   *
   * @param adapter           광고 어댑터
   * @param expandableAdEvent 확장형 광고 이벤트
   */
  void onExpandableAdEvent(@NonNull GfpNativeSimpleAdAdapter adapter, @NonNull ExpandableAdEvent expandableAdEvent);
}
