/*
 * Base class for ad network adapters that moves one ad through requested, loaded, rendered and
 * destroyed states, times the load and reports lifecycle events. internalRequestAd sets REQUESTED,
 * lets preRequestAd validate the picked ad, starts a load timeout and then calls the subclass's
 * doRequestAd. saveState records timestamps and stops the timeout on LOADED or DESTROYED, and
 * adError sends a failure to the load or start error callback depending on the current state.
 * startViewObserver connects visibility callbacks (attach, 1px, active view, optional
 * full-visibility and interest, bounce after click) to fireEvent. fireEvent logs breadcrumbs,
 * records debugger events when an adCallId is set and forwards mapped events to the EventTracker.
 */
package com.naver.gfpsdk.mediation;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.ClickHandler;
import com.naver.ads.util.OneTimeAction;
import com.naver.ads.util.Validate;
import com.naver.ads.visibility.DefaultViewObserverEntry;
import com.naver.ads.visibility.ImpressionObserverCallback;
import com.naver.ads.visibility.ViewObserver;
import com.naver.gfpsdk.AdContextInfo;
import com.naver.gfpsdk.AdParam;
import com.naver.gfpsdk.EventTrackingStatType;
import com.naver.gfpsdk.GfpAdDebugger;
import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.GfpErrorType;
import com.naver.gfpsdk.GfpSdk;
import com.naver.gfpsdk.UserShowInterestListener;
import com.naver.gfpsdk.internal.AdDebuggerEventStore;
import com.naver.gfpsdk.internal.ActiveViewImpressionType;
import com.naver.gfpsdk.internal.AdFormat;
import com.naver.gfpsdk.internal.AdInfo;
import com.naver.gfpsdk.internal.EventReporterQueries;
import com.naver.gfpsdk.internal.EventTracker;
import com.naver.gfpsdk.internal.EventType;
import com.naver.gfpsdk.internal.InternalGfpSdk;
import com.naver.gfpsdk.internal.PickedAd;
import com.naver.gfpsdk.internal.TrackingEvent;
import com.naver.gfpsdk.internal.VideoAdCommonParam;
import com.naver.gfpsdk.internal.ViewHierarchyCapturer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GfpAdAdapter {

    /**
     * Lifecycle stages held in state; saveState uses each one to set or clear the request, load
     * and render timestamps.
     */
    public enum AdapterState {
        REQUESTED,
        LOADED,
        RENDERED,
        DESTROYED;

        /**
         * Builds a new array on each call, in declaration order, so a caller that edits it changes
         * no other caller's copy.
         */
        public static AdapterState[] allStates() {
            return new AdapterState[]{
                REQUESTED,
                LOADED,
                RENDERED,
                DESTROYED,
            };
        }
    }

    /**
     * Events passed to fireEvent. Constants built with a TrackingEvent are forwarded to the
     * EventTracker. Those built without one (REQUESTED_TO_PROVIDER, TRACKED_VIEW, UNTRACKED_VIEW,
     * PAUSED, RESUMED, SKIPPED) are only logged as breadcrumbs and debugger events.
     */
    public enum AdapterEventType {
        REQUESTED_TO_PROVIDER,
        ATTACHED(TrackingEvent.ATTACHED),
        OCCURRED_RENDERED_IMPRESSION(TrackingEvent.RENDERED_IMPRESSION),
        OCCURRED_VIEWABLE_IMPRESSION(TrackingEvent.VIEWABLE_IMPRESSION),
        OCCURRED_V_IMP_1PX(TrackingEvent.V_IMP_1PX),
        OCCURRED_V_IMP_100(TrackingEvent.V_IMP_100),
        OCCURRED_V_IMP_100P(TrackingEvent.V_IMP_100P),
        OCCURRED_BOUNCE(TrackingEvent.BOUNCE),
        MUTED(TrackingEvent.MUTED),
        PRIVACY_CLICKED(TrackingEvent.PRIV),
        CLICKED(TrackingEvent.CLICKED),

        TRACKED_VIEW,
        UNTRACKED_VIEW,
        PAUSED,
        RESUMED,
        SKIPPED,
        COMPLETED(TrackingEvent.COMPLETED),
        CLOSED(TrackingEvent.CLOSED),

        ACK_IMPRESSION(TrackingEvent.ACK_IMPRESSION),

        LAZY_RENDER_MEDIA_FAILED(TrackingEvent.LAZY_RENDER_MEDIA_FAILED);

        /**
         * Tracking event that fireEvent sends for this type; when null, fireEvent never forwards
         * the event to the EventTracker.
         */
        @Nullable
        public TrackingEvent reportType = null;

        AdapterEventType(@Nullable TrackingEvent reportType) {
            this.reportType = reportType;
        }

        /**
         * Used by the constants that have no tracking event, leaving reportType null.
         */
        AdapterEventType() {
            this(null);
        }

        public static AdapterEventType[] allTypes() {
            return new AdapterEventType[]{
                REQUESTED_TO_PROVIDER,
                ATTACHED,
                OCCURRED_RENDERED_IMPRESSION,
                OCCURRED_VIEWABLE_IMPRESSION,
                OCCURRED_V_IMP_1PX,
                OCCURRED_V_IMP_100,
                OCCURRED_V_IMP_100P,
                OCCURRED_BOUNCE,
                MUTED,
                PRIVACY_CLICKED,
                CLICKED,
                TRACKED_VIEW,
                UNTRACKED_VIEW,
                PAUSED,
                RESUMED,
                SKIPPED,
                COMPLETED,
                CLOSED,
                ACK_IMPRESSION,
                LAZY_RENDER_MEDIA_FAILED,
            };
        }
    }

    /**
     * Error kinds passed to fireErrorEvent; each one carries a non-null tracking event, so
     * fireErrorEvent forwards it without checking.
     */
    public enum AdapterErrorType {
        OCCURRED_LOAD_ERROR(TrackingEvent.LOAD_ERROR),
        OCCURRED_START_ERROR(TrackingEvent.START_ERROR);

        @NonNull
        public final TrackingEvent reportType;

        AdapterErrorType(@NonNull TrackingEvent reportType) {
            this.reportType = reportType;
        }

        public static AdapterErrorType[] allTypes() {
            return new AdapterErrorType[]{
                OCCURRED_LOAD_ERROR,
                OCCURRED_START_ERROR,
            };
        }
    }

    public static final String TAG = "GfpAdAdapter";
    /**
     * Visible ratio and duration passed to addInterestObserver, which startViewObserver calls only
     * when getUserShowInterestListener returns a listener.
     */
    public static final double INTEREST_THRESHOLD = 0.5;
    public static final long INTEREST_DURATION_MILLIS = 1000L;
    public static final String ADAPTER_CLASS_KEY = "adapterClass";
    public static final String AD_PROVIDER_NAME_KEY = "adProviderName";
    public static final String GFP_NO = "gfp_no";
    public static final String VIDEO_SKIP_MIN = "video_skip_min";
    public static final String VIDEO_SKIP_AFTER = "video_skip_after";
    public static final String ADCALL_RES_TIME = "adcall_response_time";
    /**
     * Bundle key the constructor reads to replace the default active-view impression type.
     */
    public static final String ACTIVE_VIEW_IMP_TYPE = "active_vew_impression_type";
    public static final String VIDEO_AUTO_PLAY_CONFIG = "video_auto_play_config";
    /**
     * Bundle key for the wall-clock time in milliseconds at which the ad was cached;
     * getElapsedTimeMillisFromCaching treats a missing value as not cached.
     */
    public static final String CACHED_TIME_MILLIS = "cached_time_millis";
    /**
     * Delay between an active-view impression and the debugger's capture of the view hierarchy.
     */
    public static final long CAPTURE_DELAY_MILLIS = 300L;

    public final String adType;
    protected final Context context;
    protected final AdParam adParam;
    protected final PickedAd ad;
    protected final EventTracker eventReporter;
    protected final Bundle extraParameters;
    /**
     * Set by preRequestAd from the picked ad and null until then, so the timeout lookup in
     * internalRequestAd and getAdContextInfo depend on preRequestAd having run.
     */
    protected AdInfo adInfo;
    /**
     * Starts as DESTROYED, so isActive is false and adError ignores errors until internalRequestAd
     * moves the adapter to REQUESTED.
     */
    @VisibleForTesting
    public AdapterState state = AdapterState.DESTROYED;
    /**
     * Created on the first startViewObserver call and reset to null by stopViewObserver; a
     * non-null value means all callbacks are already registered.
     */
    protected ViewObserver viewObserver;
    /**
     * Optional per-adapter handler; getClickHandler falls back to the SDK-wide handler when this
     * is null.
     */
    @Nullable
    protected ClickHandler clickHandler = null;
    /**
     * Visible ratio and time needed for the active-view impression; the constructor replaces this
     * default when the extras contain ACTIVE_VIEW_IMP_TYPE.
     */
    protected ActiveViewImpressionType activeViewImpressionType = ActiveViewImpressionType.HALF_ONE_SECOND;
    /**
     * Passed to ViewObserver.observe each time observation starts or restarts.
     */
    protected boolean activateObservingOnBackground = false;

    /**
     * When null, saveState, fireEvent and fireErrorEvent write nothing to the debugger event
     * store, and captureViewForDebugger does nothing.
     */
    public String adCallId;
    /**
     * Time of the most recent click, or -1 when no click is pending. The exposure observer reads
     * it to compute the bounce time and then resets it to -1, so each click yields at most one
     * bounce event.
     */
    public final AtomicLong lastClickTimeMillis = new AtomicLong(-1L);

    /**
     * Load timeout started in internalRequestAd. stopAllAction stops it, and so does saveState
     * when the adapter reaches LOADED or DESTROYED.
     */
    protected final OneTimeAction timeoutAction;
    /**
     * Wall-clock timestamps set by saveState on entering REQUESTED, LOADED and RENDERED, and all
     * cleared on DESTROYED; the elapsed-time getters return 0 while a timestamp they need is null.
     */
    @VisibleForTesting
    public Long requestTimeMillis = null;
    @VisibleForTesting
    public Long loadTimeMillis = null;
    @VisibleForTesting
    public Long renderTimeMillis = null;

    /**
     * Stores the collaborators, applies an optional active-view impression type from the extras
     * and writes a VideoAdCommonParam into the same extras bundle, so the caller's Bundle is
     * changed by construction.
     */
    public GfpAdAdapter(
        @NonNull Context context,
        @NonNull AdParam adParam,
        @NonNull PickedAd ad,
        @NonNull EventTracker eventReporter,
        @NonNull Bundle extras
    ) {
        this.context = context;
        this.adParam = adParam;
        this.ad = ad;
        this.eventReporter = eventReporter;
        this.extraParameters = extras;

        if (extras.containsKey(ACTIVE_VIEW_IMP_TYPE)) {
            // From API 33 the class-checked getParcelable overload is used; older platforms only
            // have the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.activeViewImpressionType = extras.getParcelable(ACTIVE_VIEW_IMP_TYPE, ActiveViewImpressionType.class);
            } else {
                this.activeViewImpressionType = extras.getParcelable(ACTIVE_VIEW_IMP_TYPE);
            }
        }

        // Built on a Handler tied to the main looper.
        this.timeoutAction = new OneTimeAction(new Handler(Looper.getMainLooper()));

        // VastAd 설정
        int maxRedirect = ad.getVastMaxRedirect();
        // A VAST redirect limit below 1 falls back to 5; for example 0 or -1 become 5, while 3
        // stays 3.
        if (maxRedirect < 1) {
            maxRedirect = 5;
        }

        // Packs the skippable flag, the redirect limit and the video load timeout into the extras
        // under the key video_ad_common_param, for whichever adapter reads it.
        extras.putParcelable("video_ad_common_param", new VideoAdCommonParam(
            ad.isVastSkippable(),
            maxRedirect,
            resolveTimeoutMillis(ad)
        ));

        // AdType 설정
        this.adType = resolveAdapterType();
    }

    /**
     * Uses the ad info's video load timeout when it is positive and 8000 ms otherwise; for example
     * 3000 gives 3000, while 0, a negative value or missing ad info gives 8000.
     */
    public final long resolveTimeoutMillis(@NonNull PickedAd ad) {
        long millis = 8000L;
        AdInfo info = ad.getAdInfo();
        if (info != null) {
            // VideoLoadTimeout 시간이 설정되어 있다면 이 시간을 사용한다. 시간이 음수 일 경우 기본값사용
            long tmpMillis = info.getVideoLoadTimeout();
            if (tmpMillis > 0) {
                millis = tmpMillis;
            }
        }

        return millis;
    }

    public final String getAdType() {
        return this.adType;
    }

    /**
     * Checks the adapter types in a fixed order and returns the first match, so an instance of
     * several listed types gets the earlier label; any other subclass gets UNKNOWN. Because the
     * constructor calls it, the result depends only on the runtime class and not on subclass
     * fields.
     */
    public final String resolveAdapterType() {
        if (this instanceof GfpNativeAdAdapter) {
            return "NATIVE";
        } else if (this instanceof GfpNativeSimpleAdAdapter) {
            return "NATIVE_SIMPLE";
        } else if (this instanceof GfpCombinedAdAdapter) {
            return "COMBINED";
        } else if (this instanceof GfpBannerAdAdapter) {
            return "BANNER";
        } else if (this instanceof GfpVideoAdAdapter) {
            return "VIDEO";
        } else if (this instanceof GfpInterstitialAdAdapter) {
            return "INTERSTITIAL";
        } else if (this instanceof GfpRewardedAdAdapter) {
            return "REWARDED";
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Entry point for loading. REQUESTED must be set before preRequestAd so that adError sends a
     * validation failure to adLoadError, and adInfo must be validated before its timeout is read.
     */
    public final void internalRequestAd() {
        saveState(AdapterState.REQUESTED);

        // If preRequestAd throws (for example because AdInfo is missing), the request ends with
        // LOAD_PARAM_ERROR and doRequestAd is never called.
        try {
            preRequestAd();
        } catch (Exception e) {
            adError(GfpError.invoke(GfpErrorType.LOAD_PARAM_ERROR, "GFP_RECEIVED_INVALID_PROPERTY", e.getMessage()));
            return;
        }

        // A timeout of zero or less disables the load timeout. Otherwise the timeout callback
        // reports a LOAD_NO_FILL_ERROR with the TIMEOUT stat type through adError;
        // saveState(LOADED) and stopAllAction stop it.
        long timeoutMillis = adInfo.getTimeout();
        if (timeoutMillis > 0) {
            timeoutAction.start(timeoutMillis, () -> adError(
                GfpError.invoke(
                    GfpErrorType.LOAD_NO_FILL_ERROR,
                    "GFP_ADAPTER_LOAD_TIMEOUT",
                    String.format("%s failed to respond in a timely manner.", getAdapterName()),
                    EventTrackingStatType.TIMEOUT
                )));
        }

        // Called last, so the timeout is already running when the subclass starts its request.
        doRequestAd();
    }

    /**
     * Subclasses that override this must call super, because it sets adInfo. Any exception thrown
     * here becomes a load parameter error in internalRequestAd.
     */
    @CallSuper
    public void preRequestAd() throws Exception {
        adInfo = Validate.checkNotNull(ad.getAdInfo(), "AdInfo is null.");
    }

    /**
     * <p>광고를 요청한다.</p>
     */
    public abstract void doRequestAd();

    /**
     * saveState(DESTROYED) clears the timestamps and stops the timeout. The observer is
     * disconnected and dropped, so a later startViewObserver builds a new one.
     */
    @CallSuper
    public void destroy() {
        saveState(AdapterState.DESTROYED);
        if (viewObserver != null) {
            stopViewObserver();
        }
    }

    public final void addBreadcrumb(@NonNull String breadcrumb) {
        addBreadcrumb(breadcrumb, null);
    }

    /**
     * Collects ad unit, provider, creative type, render type and adapter name, adds error code,
     * subcode and message when an error is given, and logs under a lowercased name with an
     * adapter. prefix; for example, state LOADED logs adapter.loaded.
     */
    public final void addBreadcrumb(@NonNull String breadcrumb, @Nullable GfpError error) {
        Map<String, Object> args = new HashMap<>();
        args.put("adUnitId", adParam.getAdUnitId());
        args.put("adProviderName", ad.getAdProviderName());
        args.put("creativeType", ad.getCreativeType());
        args.put("renderType", ad.getRenderType());
        args.put("adapter", getAdapterName());

        if (error != null) {
            args.put("errorCode", error.getErrorCode());
            args.put("errorSubCode", error.getErrorSubCode());
            args.put("errorMessage", error.getErrorMessage());
        }

        InternalGfpSdk.logBreadcrumbWithoutMessage("adapter." + breadcrumb.toLowerCase(Locale.ROOT), args);
    }

    /**
     * Uses the runtime class, so it returns the concrete subclass's simple name.
     */
    public final String getAdapterName() {
        return this.getClass().getSimpleName();
    }

    public String getAdProviderName() {
        return ad.getAdProviderName();
    }

    /**
     * Depends on adInfo, which stays null until preRequestAd has run.
     */
    public AdContextInfo getAdContextInfo() {
        return adInfo.getAdContextInfo();
    }

    /**
     * 광고 요청을 호출한 시점의 adCallId 값을 설정한다.
     */
    public void setAdCallId(String adCallId) {
        this.adCallId = adCallId;
    }

    /**
     * 광고 요청을 호출한 시점의 adCallId 값을 반환한다.
     */
    public String getAdCallId() {
        return this.adCallId;
    }

    /**
     * 광고와 연관된 모든 동작을 멈춘다.
     */
    @CallSuper
    public void stopAllAction() {
        // Subclasses that override stopAllAction must call super, or the load timeout keeps
        // running.
        timeoutAction.stop();
    }

    /**
     * Stops all actions, then picks the callback by state. REQUESTED means loading failed, and
     * LOADED or RENDERED means starting failed. In DESTROYED the error is only logged.
     */
    public final void adError(@NonNull GfpError error) {
        NasLogger.w(TAG, "adError: code[%d] subCode[%s] message[%s]",
            error.getErrorCode(),
            error.getErrorSubCode(),
            error.getErrorMessage());

        stopAllAction();
        switch (state) {
            case REQUESTED:
                adLoadError(error);
                break;
            case LOADED:
            case RENDERED:
                adStartError(error);
                break;
            default:
                break;
        }
    }

    /**
     * Records the click time that the exposure observer in startViewObserver uses to measure
     * bounce; an override that skips super stops bounce events.
     */
    @CallSuper
    public void adClicked() {
        // 바운스 시간 측정 시작
        lastClickTimeMillis.set(System.currentTimeMillis());
    }

    /**
     * 내부 동작을 중단시키고 광고 로딩에 실패를 알린다.
     *
     * @param error 에러
     */
    public abstract void adLoadError(@NonNull GfpError error);

    /**
     * 내부 동작을 중단시키고 광고 시작에 실패를 알린다.
     *
     * @param error 에러
     */
    public abstract void adStartError(@NonNull GfpError error);

    /**
     * False before the first request and after destroy, since both leave state at DESTROYED; while
     * false, the fire helpers below skip tracking.
     */
    public final boolean isActive() {
        return !state.equals(AdapterState.DESTROYED);
    }

    /**
     * A non-null listener makes startViewObserver register an interest observer; the default null
     * registers none.
     */
    @Nullable
    public UserShowInterestListener getUserShowInterestListener() {
        return null;
    }

    /**
     * When true, startViewObserver also fires the 1px tracking event and registers the
     * full-visibility observers; it is read only when the observer is first built.
     */
    public boolean hasAdditionalImpressionEvents() {
        return false;
    }

    /**
     * Defaults to the debugger switch and is checked after each active-view impression.
     */
    public boolean shouldCaptureViewForDebugger() {
        return GfpAdDebugger.isEnabled();
    }

    /**
     * 광고 요소의 가시성 관찰을 시작한다.
     *
     * @param view 출력할 광고뷰
     */
    public final void startViewObserver(@NonNull View view) {
        if (viewObserver == null) {
            viewObserver =
                ViewObserver.addAttachObserver(
                        view,
                        (entry1, entry2) -> {
                            NasLogger.i(TAG, "ViewObserver: onAttached");
                            onAttached();
                        }
                    )
                    .addImpressionObserver(
                        1,
                        0L,
                        (entry1, entry2) -> {
                            NasLogger.i(TAG, "ViewObserver: onImpress1px");
                            onImpress1px();
                            if (hasAdditionalImpressionEvents()) {
                                fireVImp1pxEvent();
                            }
                        }
                    )
                    .addImpressionObserver(
                        activeViewImpressionType.getVisibleRatio(),
                        activeViewImpressionType.getVisibleTimeMillis(),
                        (entry1, entry2) -> {
                            NasLogger.i(TAG, "ViewObserver: onActiveView");
                            onActiveView();
                            // Capture also requires, inside captureViewForDebugger, that the
                            // debugger is enabled and an adCallId is set.
                            if (shouldCaptureViewForDebugger()) {
                                captureViewForDebugger(view, getAdType());
                            }
                        }
                    );
            // Full-visibility observer with two time criteria, dispatched by which ones are in the
            // fulfilled set: 0 ms fires V_IMP_100 and 1000 ms fires V_IMP_100P.
            if (hasAdditionalImpressionEvents()) {
                viewObserver.addImpressionObserver(
                    1.0,
                    Set.of(0L, 1000L),
                    new ImpressionObserverCallback() {
                        @Override
                        public void onFulfilled(
                            @NonNull DefaultViewObserverEntry entry1,
                            @NonNull DefaultViewObserverEntry entry2
                        ) {
                        }

                        @Override
                        public void onFulfilled(@NonNull Set<Long> criteria) {
                            if (criteria.contains(0L)) {
                                fireVImp100Event();
                            }
                            if (criteria.contains(1000L)) {
                                fireVImp100pEvent();
                            }
                        }
                    }
                );
            }

            // The listener receives true or false from the second entry's intersection state each
            // time the interest observer fires.
            UserShowInterestListener l = getUserShowInterestListener();
            if (l != null) {
                viewObserver.addInterestObserver(
                    INTEREST_THRESHOLD,
                    INTEREST_DURATION_MILLIS,
                    (entry1, entry2) -> l.onUserShowInterestChanged(entry2.isIntersecting()));
            }

            // 클릭 후 광고가 다시 노출되면 바운스 이벤트를 전송한다.
            viewObserver.addExposureChangeObserver((entry1, entry2) -> {
                long lastClickTime = lastClickTimeMillis.get();
                // Fires only on a change from hidden to visible after a recorded click. For
                // example, a click at 10000 ms and a return at 13500 ms send a bounce of 3500 ms.
                // Resetting to -1 stops later reappearances from reporting again.
                if (!entry1.isIntersecting() && entry2.isIntersecting() && lastClickTime != -1) {
                    // 복귀 시간 계산
                    lastClickTimeMillis.set(-1);
                    fireBounceEvent(System.currentTimeMillis() - lastClickTime);
                }
            });
            // Observation starts only after every observer is registered.
            viewObserver.observe(activateObservingOnBackground);
        } else {
            // Keeps the existing observer and callbacks and points them at the given view.
            viewObserver.observe(view, activateObservingOnBackground);
        }
    }

    /**
     * Keeps the observer and its callbacks, unlike stopViewObserver, so a later startViewObserver
     * resumes through observe(view, ...).
     */
    public final void pauseViewObserver() {
        if (viewObserver != null) {
            viewObserver.unobserve();
        }
    }

    /**
     * Disconnects and clears the observer, so the next startViewObserver registers every callback
     * again from scratch.
     */
    public final void stopViewObserver() {
        if (viewObserver != null) {
            viewObserver.disconnect();
            viewObserver = null;
        }
    }

    /**
     * Hook run when the view observer reports the view as attached; empty by default.
     */
    public void onAttached() {
        // Do nothing
    }

    /**
     * Hook run on the first-pixel impression; empty by default.
     */
    public void onImpress1px() {
        // Do nothing
    }

    /**
     * Logs, then tracks only while active, tagged with creative type NATIVE.
     */
    @VisibleForTesting
    public final void fireVImp1pxEvent() {
        NasLogger.i(TAG, createEventLogMessage("fireVImp1pxEvent"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_V_IMP_1PX, new EventReporterQueries.Builder().setCreativeType(AdFormat.NATIVE).build());
        }
    }

    @VisibleForTesting
    public final void fireVImp100Event() {
        NasLogger.i(TAG, createEventLogMessage("fireVImp100Event"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_V_IMP_100, new EventReporterQueries.Builder().setCreativeType(AdFormat.NATIVE).build());
        }
    }

    @VisibleForTesting
    public final void fireVImp100pEvent() {
        NasLogger.i(TAG, createEventLogMessage("fireVImp100pEvent"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_V_IMP_100P, new EventReporterQueries.Builder().setCreativeType(AdFormat.NATIVE).build());
        }
    }

    /**
     * bounceMillis is the time from the last click to the ad becoming visible again.
     */
    @VisibleForTesting
    public final void fireBounceEvent(long bounceMillis) {
        NasLogger.i(TAG, createEventLogMessage("fireBounceEvent: " + bounceMillis));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_BOUNCE, new EventReporterQueries.Builder()
                .setBounceBackTimeMillis(bounceMillis)
                .build());
        }
    }

    /**
     * Hook run when the active-view thresholds are met; empty by default.
     */
    public void onActiveView() {
        // Do nothing
    }

    /**
     * Load latency, computed as load time minus request time; for example, a request at 1000 and a
     * load at 1800 give 800. Returns 0 when either timestamp is missing, as after destroy.
     */
    public long getAckImpressionTimeMillis() {
        if (loadTimeMillis != null && requestTimeMillis != null) {
            return loadTimeMillis - requestTimeMillis;
        }

        return 0L;
    }

    /**
     * 광고가 Caching 되어 사용되기까지의 유지 시간을 반환한다.
     *
     * @return 광고 유지 시간(millis)
     */
    @Nullable
    public Long getElapsedTimeMillisFromCaching() {
        // -1 marks a missing cache time and makes the method return null. Otherwise, for example,
        // a cache time of 5000 read at 65000 gives 60000.
        long cachedTimeMillis = extraParameters.getLong(CACHED_TIME_MILLIS, -1L);
        if (cachedTimeMillis == -1L) {
            return null;
        }

        return System.currentTimeMillis() - cachedTimeMillis;
    }

    /**
     * Time since the request, for load-error reports; 0 when no request time is recorded.
     */
    public long getLoadErrorTimeMillis() {
        if (requestTimeMillis != null) {
            return System.currentTimeMillis() - requestTimeMillis;
        }

        return 0L;
    }

    /**
     * Time since rendering, for start-error reports; 0 when the ad never reached RENDERED.
     */
    public long getStartErrorTimeMillis() {
        if (renderTimeMillis != null) {
            return System.currentTimeMillis() - renderTimeMillis;
        }

        return 0L;
    }

    @NonNull
    public ClickHandler getClickHandler() {
        // A per-adapter handler takes priority over the SDK-wide one.
        if (clickHandler != null) {
            return clickHandler;
        }

        return GfpSdk.getSdkProperties().getClickHandler();
    }

    /**
     * The one place where state changes. Each transition sets or clears timestamps, and LOADED and
     * DESTROYED stop the load timeout. Then a breadcrumb is logged and, if an adCallId exists, a
     * state-change event is stored for the debugger.
     */
    public void saveState(AdapterState state) {
        this.state = state;
        long currentTimeMillis = System.currentTimeMillis();
        switch (state) {
            case REQUESTED:
                requestTimeMillis = currentTimeMillis;
                break;
            case LOADED:
                loadTimeMillis = currentTimeMillis;
                timeoutAction.stop();
                break;
            case RENDERED:
                renderTimeMillis = currentTimeMillis;
                break;
            case DESTROYED:
            default:
                requestTimeMillis = null;
                loadTimeMillis = null;
                renderTimeMillis = null;
                timeoutAction.stop();
                break;
        }

        addBreadcrumb(state.name());

        // Values are copied into locals before the lambda, so the JSON reflects this transition
        // even if it is built later.
        if (this.adCallId != null) {
            String adapterClass = getClass().getName();
            String adapterName = getAdapterName();
            String adProviderName = getAdProviderName();
            String stateName = state.name();
            String adFormat = getAdType();
            String adUnitId = adParam.getAdUnitId();
            String creativeId = ad.getCreativeId();
            AdDebuggerEventStore.INSTANCE.logAdCallEvent(this.adCallId, EventType.ADAPTER_STATE_CHANGED, adUnitId, false, () ->
                buildStateJson(adapterClass, adapterName, adProviderName, stateName, adFormat, creativeId)
            );
        }
    }

    /**
     * Always logs a breadcrumb. The event reaches the EventTracker only when the type has a
     * tracking event and queries are given, so null queries make the call log-only.
     */
    public void fireEvent(AdapterEventType type, @Nullable EventReporterQueries eventQueries) {
        addBreadcrumb(type.name());

        if (this.adCallId != null) {
            String adapterClass = getClass().getName();
            String adProviderName = getAdProviderName();
            String eventType = type.name();
            String adUnitId = adParam.getAdUnitId();
            boolean hasReportArgs = eventQueries != null;
            // Null when there are no queries or they hold no error; buildEventJson then omits it.
            JSONObject error = toErrorJson(eventQueries);
            Long responseTimeMillis = hasReportArgs ? eventQueries.getResponseTimeMillis() : null;
            Long adCallResTimeMillis = hasReportArgs ? eventQueries.getAdCallResTimeMillis() : null;
            AdDebuggerEventStore.INSTANCE.logAdCallEvent(this.adCallId, EventType.ADAPTER_EVENT_FIRED, adUnitId, false, () ->
                buildEventJson(adapterClass, adProviderName, eventType, hasReportArgs, error, responseTimeMillis, adCallResTimeMillis)
            );
        }

        TrackingEvent reportEvent = type.reportType;
        if (reportEvent != null && eventQueries != null) {
            eventReporter.track(reportEvent, eventQueries);
        }
    }

    /**
     * Unlike fireEvent, always forwards to the tracker, since every error type has a tracking
     * event. The debugger event is stored only when both an adCallId and an error exist. query
     * must not be null, since it is read at once.
     */
    public void fireErrorEvent(AdapterErrorType type, EventReporterQueries query) {
        GfpError error = query.getError();
        addBreadcrumb(type.name(), error);

        if (this.adCallId != null && error != null) {
            String adapterClass = getClass().getName();
            String eventType = type.name();
            JSONObject errorJson = toJson(error);
            String adUnitId = adParam.getAdUnitId();
            Long responseTimeMillis = query.getResponseTimeMillis();
            Long adCallResTimeMillis = query.getAdCallResTimeMillis();
            Long elapsedTimeMillisFromCaching = query.getElapsedTimeMillisFromCaching();
            AdDebuggerEventStore.INSTANCE.logAdCallEvent(this.adCallId, EventType.ADAPTER_ERROR_FIRED, adUnitId, true, () ->
                buildErrorJson(adapterClass, eventType, errorJson, responseTimeMillis, adCallResTimeMillis, elapsedTimeMillisFromCaching)
            );
        }

        eventReporter.track(type.reportType, query);
    }

    /**
     * Any failure while building the JSON yields the string {} instead of an exception.
     */
    public static String buildStateJson(String adapterClass, String adapterName, String adProviderName,
                                         String stateName, String adFormat, String creativeId) {
        try {
            JSONObject json = new JSONObject();
            json.put(ADAPTER_CLASS_KEY, adapterClass);
            json.put("adapterName", adapterName);
            json.put(AD_PROVIDER_NAME_KEY, adProviderName);
            json.put("state", stateName);
            json.put("adFormat", adFormat);
            json.put("creativeId", creativeId);
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * reportArgs is added only when queries were given, and never includes the caching time;
     * errors return {}.
     */
    public static String buildEventJson(String adapterClass, String adProviderName, String eventType,
                                         boolean hasReportArgs, @Nullable JSONObject error,
                                         @Nullable Long responseTimeMillis, @Nullable Long adCallResTimeMillis) {
        try {
            JSONObject json = new JSONObject();
            json.put(ADAPTER_CLASS_KEY, adapterClass);
            json.put(AD_PROVIDER_NAME_KEY, adProviderName);
            json.put("eventType", eventType);
            if (hasReportArgs) {
                json.put("reportArgs", buildReportArgs(error, responseTimeMillis, adCallResTimeMillis, null));
            }
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * The error goes at the top level, while reportArgs is always added without an error entry and
     * holds only the non-null times.
     */
    public static String buildErrorJson(String adapterClass, String errorType,
                                         @Nullable JSONObject error,
                                         @Nullable Long responseTimeMillis, @Nullable Long adCallResTimeMillis,
                                         @Nullable Long elapsedTimeMillisFromCaching) {
        try {
            JSONObject json = new JSONObject();
            json.put(ADAPTER_CLASS_KEY, adapterClass);
            json.put("errorType", errorType);
            if (error != null) {
                json.put("error", error);
            }
            json.put("reportArgs", buildReportArgs(null, responseTimeMillis, adCallResTimeMillis, elapsedTimeMillisFromCaching));
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Adds only the non-null values, so all-null input yields an empty object.
     */
    public static JSONObject buildReportArgs(@Nullable JSONObject error,
                                              @Nullable Long responseTimeMillis, @Nullable Long adCallResTimeMillis,
                                              @Nullable Long elapsedTimeMillisFromCaching) throws JSONException {
        JSONObject reportArgs = new JSONObject();
        if (error != null) {
            reportArgs.put("error", error);
        }
        if (responseTimeMillis != null) {
            reportArgs.put("responseTimeMillis", responseTimeMillis);
        }
        if (adCallResTimeMillis != null) {
            reportArgs.put("adCallResTimeMillis", adCallResTimeMillis);
        }
        if (elapsedTimeMillisFromCaching != null) {
            reportArgs.put("elapsedTimeMillisFromCaching", elapsedTimeMillisFromCaching);
        }
        return reportArgs;
    }

    @Nullable
    public static JSONObject toErrorJson(@Nullable EventReporterQueries query) {
        if (query == null || query.getError() == null) {
            return null;
        }
        return toJson(query.getError());
    }

    /**
     * A conversion failure yields null, which the JSON builders then omit.
     */
    @Nullable
    public static JSONObject toJson(@NonNull GfpError error) {
        try {
            return error.toJSON();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For example, an active adapter of class FooAdapter firing x gives
     * "FooAdapter(isActive=true): x " with a trailing space.
     */
    public String createEventLogMessage(String type) {
        return String.format("%s(isActive=%b): %s ", getAdapterName(), isActive(), type);
    }

    /**
     * refer to ViewHierarchyCapturer for more details
     *
     * @param adView : 광고 영역 view
     * @param adType : 광고 타입
     */
    public void captureViewForDebugger(@NonNull View adView, @NonNull String adType) {
        // The id is read into a local before the delay, so the capture uses the id current at
        // scheduling time. The capture runs CAPTURE_DELAY_MILLIS later through the view's
        // postDelayed, and any exception it throws is swallowed.
        String adCallId = this.adCallId;
        if (GfpAdDebugger.isEnabled() && adCallId != null) {
            adView.postDelayed(() -> {
                try {
                    ViewHierarchyCapturer.INSTANCE.captureViewHierarchy(adView, adCallId, adView.getContext().getCacheDir(), adType);
                } catch (Exception e) {
                    // Ignore Exception
                }
            }, CAPTURE_DELAY_MILLIS);
        }
    }
}
