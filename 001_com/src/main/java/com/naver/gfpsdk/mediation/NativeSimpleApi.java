package com.naver.gfpsdk.mediation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.ads.NasLogger;
import com.naver.gfpsdk.AdStyleOption;
import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.GfpErrorType;
import com.naver.gfpsdk.GfpMediaData;
import com.naver.gfpsdk.GfpNativeSimpleAdOptions;
import com.naver.gfpsdk.GfpNativeSimpleAdView;
import com.naver.gfpsdk.Image;
import com.naver.gfpsdk.LabelOption;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds native simple ad data and tracks at most one GfpNativeSimpleAdView at a time. Failures
 * from the tracker are caught and reported through Callback.onApiError instead of being thrown.
 */
public abstract class NativeSimpleApi implements NativeSimpleAssetProvider {

  public static final String logTag = "NativeSimpleApi";

  protected final @NonNull
  GfpNativeSimpleAdOptions nativeSimpleAdOptions;
  protected final @NonNull
  Callback callback;
  /**
   * Weak references keep registered views from being held here. Collected entries are skipped when
   * the set is built.
   */
  public final List<WeakReference<View>> friendlyObstructionViews = new ArrayList<>();
  public @NonNull
  final Map<String, Object> localExtras = new HashMap<>();
  /**
   * A weak reference, so getTrackedAdView returns null once the view is collected.
   */
  public @Nullable WeakReference<GfpNativeSimpleAdView> trackedAdView = null;

  /**
   * 네이티브 광고 데이터를 내포하고 있는 {@link NativeSimpleApi} 객체의 생성자입니다.
   *
   * @param nativeSimpleAdOptions 네이티브 광고 옵션
   * @param callback              {@link NativeSimpleApi}의 동작을 위해 필요한 콜백을 전달하기 위한 인터페이스
   */
  public NativeSimpleApi(@NonNull final GfpNativeSimpleAdOptions nativeSimpleAdOptions, @NonNull Callback callback) {
    this.nativeSimpleAdOptions = nativeSimpleAdOptions;
    this.callback = callback;
  }

  /**
   * 광고뷰를 트래킹하는 {@link NativeSimpleAdTracker}를 반환하는 추상 메서드입니다.
   */
  @NonNull
  public abstract NativeSimpleAdTracker getTracker();

  /**
   * 네이티브 광고의 미디어 소스 파일에 대한 대체 텍스트를 반환하는 추상 메서드입니다.
   *
   * @return {@link String}
   */
  @Nullable
  public abstract String getMediaAltText();

  /**
   * 네이티브 광고의 미디어 데이터인 {@link GfpMediaData}를 반환하는 추상 메서드입니다.
   *
   * @return {@link GfpMediaData}
   */
  @NonNull
  public abstract GfpMediaData getMediaData();

  /**
   * 트래킹 시 전달할 키-값 쌍 데이터를 교체합니다.
   *
   * @param localExtras 저장할 키-값 쌍 데이터
   */
  public void setLocalExtras(@NonNull Map<String, Object> localExtras) {
    // Replaces all entries rather than merging them. The entries are copied, so later changes to
    // the caller's map have no effect here.
    this.localExtras.clear();
    this.localExtras.putAll(localExtras);
  }

  /**
   * 광고뷰의 트래킹을 시작합니다.
   *
   * @param view 해당 네이티브 광고 데이터가 적용된 뷰
   */
  public void trackView(@NonNull GfpNativeSimpleAdView view) {
    try {
      // Tracking a second view only logs a warning. The previous view is replaced without being
      // untracked.
      if (getTrackedAdView() != null) {
        NasLogger.w(logTag, "A 'GfpNativeSimpleAdView' already exists that has been tracked.");
      }
      // This is set before the tracker runs. If the tracker throws, the reference stays and
      // onApiError is reported instead of onTrackViewSuccess.
      trackedAdView = new WeakReference<>(view);
      callback.onStartTrackingView();
      getTracker().trackView(view, collectFriendlyObstructionViews(), localExtras);
      callback.onTrackViewSuccess(view);
    } catch (Exception e) {
      callback.onApiError(GfpError.invoke(GfpErrorType.NATIVE_RENDERING_ERROR, "GFP_FAILED_TO_RENDER_NATIVE_AD", e.getMessage()));
    }
  }

  /**
   * 광고뷰의 트래킹을 해제합니다.
   */
  public void untrackView(@NonNull GfpNativeSimpleAdView view) {
    try {
      // The identity check only warns. State is cleared and untrack is attempted on the given view
      // anyway.
      if (getTrackedAdView() != view) {
        NasLogger.w(logTag, "Attempt to 'untrackView' with a different View than previously tracked.");
      }
      trackedAdView = null;
      getTracker().untrackView(view);
      callback.onUntrackView();
      localExtras.clear();
    } catch (Exception e) {
      callback.onApiError(GfpError.invoke(GfpErrorType.NATIVE_RENDERING_ERROR, "GFP_FAILED_TO_UNTRACK", e.getMessage()));
    }
    // This runs even when untracking failed, so obstruction views must be registered again before
    // the next trackView.
    friendlyObstructionViews.clear();
  }

  /**
   * 트래킹된 광고 객체를 반환합니다.
   *
   * @return {@link GfpNativeSimpleAdView}
   */
  @Nullable
  public GfpNativeSimpleAdView getTrackedAdView() {
    if (trackedAdView != null) {
      return trackedAdView.get();
    }
    return null;
  }

  /**
   * visualKey 값을 반환합니다. 기본값은 null 입니다.
   *
   * @return {@link String} visualKey 값
   */
  @Nullable
  public String getVisualKey() {
    return null;
  }

  public void registerFriendlyObstructionView(View view) {
    friendlyObstructionViews.add(new WeakReference<>(view));
  }

  /**
   * A set, so the same view registered twice is passed only once.
   */
  private Set<View> collectFriendlyObstructionViews() {
    Set<View> obstructionViews = new HashSet<>();
    for (WeakReference<View> wr : friendlyObstructionViews) {
      View view = wr.get();
      if (view != null) {
        obstructionViews.add(view);
      }
    }
    return obstructionViews;
  }

  public abstract boolean isAdInvalidated();

  @Nullable
  @Override
  public String getExtraText(@NonNull String key) {
    return null;
  }

  @Nullable
  @Override
  public LabelOption getExtraTextWithOption(@NonNull String key) {
    return null;
  }

  @Nullable
  @Override
  public Image getExtraImage(@NonNull String key) {
    return null;
  }

  @Nullable
  @Override
  public AdStyleOption getAdStyleOption() {
    return null;
  }

  public interface Callback {

    /**
     * 선언된 API의 준비가 완료되면 호출됩니다.
     */
    void onPrepared(@NonNull NativeSimpleApi nativeSimpleApi);

    /**
     * 광고뷰의 트랙킹을 시작했습니다.
     */
    void onStartTrackingView();

    /**
     * 광고뷰의 트랙킹이 성공적으로 설정되었습니다.
     *
     * @param view 트랙킹될 광고뷰
     */
    void onTrackViewSuccess(@NonNull View view);

    /**
     * 광고뷰의 트랙킹을 해제했습니다.
     */
    void onUntrackView();

    void onApiError(@NonNull GfpError error);

  }

}
