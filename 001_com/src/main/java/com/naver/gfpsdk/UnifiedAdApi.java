package com.naver.gfpsdk;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.deferred.Deferrer;
import com.naver.ads.util.ClickHandler;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.caching.GfpAdCacheError;
import com.naver.gfpsdk.caching.GfpAdCacheManager;
import com.naver.gfpsdk.caching.GfpAdCacheType;
import com.naver.gfpsdk.internal.AdCallResponse;
import com.naver.gfpsdk.internal.AdDebuggerEventStore;
import com.naver.gfpsdk.internal.AdProviderManager;
import com.naver.gfpsdk.internal.EventType;
import com.naver.gfpsdk.internal.UnifiedAdMutableParam;
import com.naver.gfpsdk.mediation.GfpAdAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Holds one ad slot's requested creative types, options and listeners. It owns at most one
 * UnifiedAdMediator at a time and relays that mediator's results to the listeners registered here.
 */
public final class UnifiedAdApi {

    public static final String TAG = "UnifiedAdApi";

    public static final String ADUNIT_ID_KEY = "adUnitId";

    /**
     * Specifies the supported types of creative ads.
     *
     * @see #FLAG_BASE
     * @see #FLAG_BANNER
     * @see #FLAG_NATIVE
     * @see #FLAG_NATIVE_SIMPLE
     */
    @IntDef(
        flag = true,
        value = {
            FLAG_BASE,
            FLAG_BANNER,
            FLAG_NATIVE,
            FLAG_NATIVE_SIMPLE,
        }
    )
    @Retention(RetentionPolicy.SOURCE)
    public @interface SupportedCreativeType {
    }

    /**
     * Set by the constructor and never cleared, so every flag value seen by this class has bit 1
     * set. On its own it names no creative type.
     */
    public static final int FLAG_BASE = 1;
    /**
     * Flag indicating support for banner ads.
     */

    public static final int FLAG_BANNER = 1 << 1; // 2
    /**
     * Flag indicating support for native ads.
     */

    public static final int FLAG_NATIVE = 1 << 2; // 4

    /**
     * Flag indicating support for native simple ads.
     */

    public static final int FLAG_NATIVE_SIMPLE = 1 << 3; // 8

    /**
     * Thrown both by setNativeAd after template options were given, and by setNativeSimpleAd with
     * template options after setNativeAd.
     */
    public static final String NATIVE_TEMPLATE_CONFLICT_MESSAGE = "When using the Native Template " +
                                                                   "(GfpNativeSimpleAdOptions.GfpNativeTemplateOptions), " +
                                                                   "the setNativeAd() method " +
                                                                   "cannot be utilized.";

    @Nullable
    public Context context;

    /**
     * A bitmask of the FLAG_ constants. It only grows: setters OR bits in and nothing removes
     * them.
     */
    @SupportedCreativeType
    public int adTypeFlags;
    @VisibleForTesting
    public GfpBannerAdOptions bannerAdOptions;
    @VisibleForTesting
    public GfpNativeAdOptions nativeAdOptions;
    @VisibleForTesting
    public GfpNativeSimpleAdOptions nativeSimpleAdOptions;

    /**
     * Set only when setNativeSimpleAd receives template options while FLAG_NATIVE is absent. After
     * that, setNativeAd always throws until destroy resets this.
     */
    @VisibleForTesting
    public boolean nativeTemplateEnabled = false;
    @VisibleForTesting
    public AdCallResponse adCall;
    @VisibleForTesting
    public AdParam adParam;
    @VisibleForTesting
    public GfpAd currentAd;

    @VisibleForTesting
    public final Set<Class<? extends GfpAdAdapter>> adapterClasses;
    @VisibleForTesting
    @Nullable
    public UnifiedAdMediator mediator;

    @VisibleForTesting
    @Nullable
    public AdEventListener adEventListener;
    @VisibleForTesting
    @Nullable
    public UserShowInterestListener userShowInterestListener;
    @VisibleForTesting
    @Nullable
    public GfpBannerAd.OnBannerAdViewLoadedListener bannerAdViewLoadedListener;
    @VisibleForTesting
    @Nullable
    public GfpNativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    @VisibleForTesting
    @Nullable
    public GfpNativeSimpleAd.OnNativeSimpleAdLoadedListener nativeSimpleAdLoadedListener;
    @VisibleForTesting
    @Nullable
    public GfpDedupeManager.AdCallListener adCallListener;
    @VisibleForTesting
    @Nullable
    public GfpAdCacheManager.PrefetchCallback prefetchCallback;
    @VisibleForTesting
    @Nullable
    public ClickHandler clickHandler;

    @VisibleForTesting
    public long timeoutMillis;

    /**
     * When true, load(listener) goes through the disk cache path with a fresh debugger id instead
     * of requesting directly.
     */
    @VisibleForTesting
    public boolean cacheEnabled = false;

    @VisibleForTesting
    public volatile boolean destroyed = false;

    /**
     * Starts with only FLAG_BASE and no adapters. A setter must run before a load has any adapter
     * classes to request.
     */
    public UnifiedAdApi(@NonNull Context context, @NonNull AdParam adParam) {
        this.context = context;
        this.adParam = adParam;
        adapterClasses = new HashSet<>();
        adTypeFlags = FLAG_BASE;
    }

    /**
     * On a hit, the cached response is shown. On a miss, a normal request is made. Either way a
     * background prefetch is started to refill the cache for the next call.
     */
    public void loadWithCache(@Nullable GfpDedupeManager.AdCallListener listener, @NonNull String adCallId) {
        GfpAdCacheType cacheType = getCacheType();
        String adUnitId = adParam.getAdUnitId();

        // Returns before any request is made, and nothing reaches the listener. This happens when
        // banner is set, when native and native simple are both set, when only FLAG_BASE is set,
        // or after destroy has cleared the context.
        if (cacheType == null || adUnitId == null || context == null) {
            NasLogger.w(TAG, "No valid cache type or adUnitId found.");
            return;
        }

        InternalGfpAdCacheManager.load(context, cacheType, new GfpAdCacheManager.LoadCallback() {
            @Override
            public void onSuccess(@NotNull AdCallResponse adCall) {
                // Reporting and prefetch run even if destroy happened while the cache was being
                // read. The prefetch checks the destroyed flag again on its own thread.
                reportCacheHit(adCall, adUnitId, adCallId);
                startPrefetch(adUnitId, cacheType, adCallId);
                // The load overloads fail their state check after destroy, so this guard keeps a
                // late cache callback from reaching them.
                if (!destroyed) {
                    load(adCall, adParam, listener, adCallId);
                }
            }

            @Override
            public void onFailure(@NotNull GfpAdCacheError cacheError) {
                reportCacheMiss(cacheError, adUnitId, adCallId);
                startPrefetch(adUnitId, cacheType, adCallId);
                if (!destroyed) {
                    load(adParam, listener, adCallId);
                }
            }
        }, false, null, adParam);
    }

    public final void reportCacheHit(
            @NonNull AdCallResponse adCall,
            @NonNull String adUnitId,
            @NonNull String adCallId
    ) {
        // Read once so the payload builder uses this value. When the response has no cached time,
        // the key is left out and the payload is just an empty object.
        Long cachedTimeMillis = adCall.getCachedTimeMillis();
        AdDebuggerEventStore.INSTANCE.logAdCallEvent(
                adCallId,
                EventType.CACHE_HIT,
                adUnitId,
                false,
                () -> {
                    try {
                        JSONObject json = new JSONObject();

                        if (cachedTimeMillis != null) {
                            json.put("cachedTimeMillis", cachedTimeMillis);
                        }

                        return json.toString();
                    } catch (Exception e) {
                        return "{}";
                    }
                }
        );
    }

    public final void reportCacheMiss(
            @NonNull GfpAdCacheError cacheError,
            @NonNull String adUnitId,
            @NonNull String adCallId
    ) {
        // Copied into locals so the payload builder needs only strings. A null message or null
        // cause leaves that key out of the JSON.
        final String errorName = cacheError.getClass().getSimpleName();
        final String errorMessage = cacheError.getMessage();
        final String cause = cacheError.getCause() != null ? cacheError.getCause().toString() : null;

        AdDebuggerEventStore.INSTANCE.logAdCallEvent(
                adCallId,
                EventType.CACHE_MISS,
                adUnitId,
                false,
                () -> {
                    try {
                        JSONObject json = new JSONObject().put("error", errorName);

                        if (errorMessage != null) {
                            json.put("message", errorMessage);
                        }

                        if (cause != null) {
                            json.put("cause", cause);
                        }

                        return json.toString();
                    } catch (Exception e) {
                        return "{}";
                    }
                }
        );
    }

    public final void startPrefetch(
            @NonNull final String adUnitId,
            @NonNull final GfpAdCacheType cacheType,
            @NonNull final String triggerAdCallId
    ) {
        // Runs on a background thread. Destroy may happen between this call and the check below,
        // and in that case no prefetch is issued.
        final Context prefetchContext = context;
        Deferrer.callInBackground(() -> {
            if (destroyed || prefetchContext == null) {
                return null;
            }

            String prefetchAdCallId = InternalGfpAdCacheManager.prefetch(
                    prefetchContext,
                    cacheType,
                    new GfpAdCacheManager.PrefetchCallback() {
                        @Override
                        public void onSuccess() {
                            NasLogger.d(
                                    TAG,
                                    "Cached ad to disk successfully: " + adUnitId,
                                    new Object[0]
                            );
                        }

                        @Override
                        public void onFailure(@NotNull GfpAdCacheError cacheError) {
                            NasLogger.w(
                                    TAG,
                                    "Failed to cache ad to disk:" + cacheError.getMessage(),
                                    new Object[0]
                            );
                        }
                    },
                    adParam.buildUpon().build()
            );

            // A null id means no prefetch request was started, so there is nothing to link or log.
            if (prefetchAdCallId == null) {
                return null;
            }

            AdDebuggerEventStore store = AdDebuggerEventStore.INSTANCE;
            // Links the prefetch id to the triggering id before logging the trigger event, so both
            // ids are connected in the debugger store.
            store.linkPrefetchToTrigger(prefetchAdCallId, triggerAdCallId);
            store.logAdCallEvent(
                    triggerAdCallId,
                    EventType.CACHE_PREFETCH_TRIGGERED,
                    adUnitId,
                    false,
                    () -> {
                        try {
                            return new JSONObject()
                                    .put(ADUNIT_ID_KEY, adUnitId)
                                    .put("triggerAdCallId", triggerAdCallId)
                                    .put("prefetchAdCallId", prefetchAdCallId)
                                    .toString();
                        } catch (Exception e) {
                            return "{}";
                        }
                    }
            );

            return null;
        });
    }

    /**
     * True only if every bit in flags is set. Example: with flags 1|2|4 = 7, hasFlag(2|4) is true
     * and hasFlag(8) is false. hasFlag(0) is always true.
     */
    public boolean hasFlag(@SupportedCreativeType int flags) {
        return (adTypeFlags & flags) == flags;
    }

    @SupportedCreativeType
    public int getAdTypeFlags() {
        return adTypeFlags;
    }

    /**
     * Sets the ad event listener to receive advertisement-related events.
     *
     * @param adEventListener The listener to receive ad events.
     */
    public void setAdEventListener(
        @NonNull AdEventListener adEventListener
    ) {
        this.adEventListener = adEventListener;
    }

    /**
     * Sets the user show interest listener to receive user interest events.
     *
     * @param userShowInterestListener The listener to receive user interest events.
     */
    public void setUserShowInterestListener(
        @NonNull UserShowInterestListener userShowInterestListener
    ) {
        this.userShowInterestListener = userShowInterestListener;
    }

    /**
     * Sets the click handler for ads.
     *
     * @param clickHandler The click handler to be set.
     */
    public void setClickHandler(@Nullable ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    /**
     * Sets whether caching locally is enabled or not.
     *
     * @param enabled Whether caching locally is enabled.
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    /**
     * Sets the banner ad with the provided banner ad options and listener.
     *
     * @param bannerAdOptions        The options for configuring the banner ad.
     * @param loadedListener The listener to receive the banner ad view when loaded.
     */
    public void setBannerAd(
        @NonNull GfpBannerAdOptions bannerAdOptions,
        @NonNull GfpBannerAd.OnBannerAdViewLoadedListener loadedListener
    ) {
        // Combined adapters are added by whichever of setBannerAd and setNativeAd runs second. The
        // result is the same in either order. Adapters are held in a set, so calling a setter
        // twice adds no duplicates.
        adTypeFlags = (adTypeFlags | FLAG_BANNER);
        this.bannerAdOptions = bannerAdOptions;
        this.bannerAdViewLoadedListener = loadedListener;
        this.adapterClasses.addAll(AdProviderManager.bannerAdapterClasses);
        if (hasFlag(FLAG_NATIVE)) {
            this.adapterClasses.addAll(AdProviderManager.combinedAdapterClasses);
        }
    }

    /**
     * Sets the native ad with the provided native ad options and listener.
     *
     * @param nativeAdOptions The options for configuring the native ad.
     * @param loadedListener   The listener to receive the native ad when loaded.
     * @throws IllegalStateException If the Native Template is enabled and the setNativeAd() method is called.
     */
    public void setNativeAd(
        @NonNull GfpNativeAdOptions nativeAdOptions,
        @NonNull GfpNativeAd.OnNativeAdLoadedListener loadedListener
    ) {
        // Template mode has already put the template's native options into nativeAdOptions.
        // Accepting separate native options here would conflict with them.
        if (!nativeTemplateEnabled) {
            adTypeFlags = (adTypeFlags | FLAG_NATIVE);
            this.nativeAdOptions = nativeAdOptions;
            this.nativeAdLoadedListener = loadedListener;
            adapterClasses.addAll(AdProviderManager.nativeAdapterClasses);
            if (hasFlag(FLAG_BANNER)) {
                adapterClasses.addAll(AdProviderManager.combinedAdapterClasses);
            }
            return;
        }
        throw new IllegalStateException(NATIVE_TEMPLATE_CONFLICT_MESSAGE);
    }

    /**
     * Sets the native simple ad with the provided GfpNativeSimpleAdOptions and listener.
     *
     * @param nativeSimpleAdOptions   The options for the native simple ad.
     * @param nativeSimpleAdLoadedListener   The listener to be notified when the native simple ad is loaded.
     *
     * @throws IllegalStateException If Native Template options are given and a native ad has already been set.
     *
     * @see GfpNativeSimpleAdOptions
     * @see GfpNativeSimpleAd.OnNativeSimpleAdLoadedListener
     */
    public void setNativeSimpleAd(
        @NonNull GfpNativeSimpleAdOptions nativeSimpleAdOptions,
        @NonNull GfpNativeSimpleAd.OnNativeSimpleAdLoadedListener nativeSimpleAdLoadedListener
    ) {
        // Flag, options, listener and adapters are stored before the template check. If the check
        // below throws, these stay set.
        adTypeFlags = (adTypeFlags | FLAG_NATIVE_SIMPLE);
        this.nativeSimpleAdOptions = nativeSimpleAdOptions;
        this.nativeSimpleAdLoadedListener = nativeSimpleAdLoadedListener;

        adapterClasses.addAll(AdProviderManager.nativeSimpleAdapterClasses);

        GfpNativeTemplateOptions nativeTemplateOptions = nativeSimpleAdOptions.getNativeTemplateOptions();
        if (nativeTemplateOptions != null) {
            if (!hasFlag(FLAG_NATIVE)) {
                // The template renders through native adapters with its own native options, but
                // FLAG_NATIVE stays unset. getCacheType therefore treats this as native simple,
                // and setBannerAd does not add combined adapters.
                nativeTemplateEnabled = true;
                nativeAdOptions = nativeTemplateOptions.getNativeAdOptions();
                adapterClasses.addAll(AdProviderManager.nativeAdapterClasses);
            } else {
                throw new IllegalStateException(NATIVE_TEMPLATE_CONFLICT_MESSAGE);
            }
        }
    }

    /**
     * Loads the ad into the advertisement module.
     *
     * @param listener The callback to be invoked when the ad loading progress changes.
     */
    public void load(@Nullable GfpDedupeManager.AdCallListener listener) {
        // Each cached load gets a random id so the attempt, hit or miss, and prefetch events can
        // be grouped in the debugger store.
        if (cacheEnabled) {
            final String adCallId = UUID.randomUUID().toString();
            final String adUnitId = adParam.getAdUnitId();

            AdDebuggerEventStore.INSTANCE.logAdCallEvent(
                    adCallId,
                    EventType.CACHE_LOAD_ATTEMPT,
                    adUnitId,
                    false,
                    () -> {
                        try {
                            return new JSONObject().put(ADUNIT_ID_KEY, adUnitId).toString();
                        } catch (Exception e) {
                            return "{}";
                        }
                    }
            );
            loadWithCache(listener, adCallId);
        } else {
            // A null response makes loadAd issue a fresh request instead of replaying one.
            loadAd(null, listener);
        }
    }

    /**
     * Loads the ad using the specified AdParam and AdCallListener.
     *
     * @param adParam  The AdParam containing the ad parameters.
     * @param listener The AdCallListener to be notified of ad loading events.
     *
     * @see #load(AdParam, GfpDedupeManager.AdCallListener, String)
     */
    public void load(@NonNull AdParam adParam, @Nullable GfpDedupeManager.AdCallListener listener) {
        // Stored before delegating so both the cache path and the direct path use the new
        // parameters.
        this.adParam = adParam;
        load(listener);
    }

    /**
     * Loads the ad asynchronously with the specified ad parameters.
     *
     * @param adParam        The ad parameters for the ad to be loaded.
     * @param adCallListener The listener to receive ad call results.
     * @param adCallId       The unique identifier for the ad call.
     *
     * @see #load(AdParam, GfpDedupeManager.AdCallListener)
     */
    public void load(@NonNull AdParam adParam, @Nullable GfpDedupeManager.AdCallListener adCallListener, @NonNull String adCallId) {
        // Any in-flight request is torn down before the state check. A call after destroy
        // therefore still releases the mediator before failing.
        destroyMediator();

        Validate.checkState(!destroyed, "Cannot load ad after destroy. (it is no longer available)");

        // Cleared because this request fetches a new response. getAdCall returns null until a
        // response-based load runs.
        this.adCall = null;
        this.adParam = adParam;
        this.adCallListener = adCallListener;
        // The mediator gets the cache path's id so its events share the debugger group with the
        // cache events.
        mediator = new UnifiedAdMediator(context, adParam, this, false, adCallId);
        mediator.requestAd(adapterClasses, buildRequestConfig());
    }

    /**
     * Loads the ad with the provided AdCallResponse and AdCallListener.
     *
     * @param adCall   The AdCallResponse received from the ad mediation module.
     * @param listener The callback to be invoked when the ad loading progress changes.
     */
    public void load(@NonNull AdCallResponse adCall, @Nullable GfpDedupeManager.AdCallListener listener) {
        loadAd(adCall, listener);
    }

    /**
     * Loads the ad asynchronously with the provided ad call and ad parameters.
     *
     * @param adCall         The AdCallResponse object from the ad mediation module.
     * @param adParam        The parameters for the ad request.
     * @param adCallListener The listener to receive ad call events and status.
     *
     * @see #load(AdCallResponse, GfpDedupeManager.AdCallListener)
     * @see #load(AdCallResponse, AdParam, GfpDedupeManager.AdCallListener, String)
     */
    public void load(@NonNull AdCallResponse adCall, @NonNull AdParam adParam, @Nullable GfpDedupeManager.AdCallListener adCallListener) {
        this.adParam = adParam;
        loadAd(adCall, adCallListener);
    }

    /**
     * Loads the ad into the module.
     *
     * @param adCall         The AdCallResponse received from the ad mediation module.
     * @param adParam        The AdParam for controlling the ad behavior.
     * @param adCallListener The callback to be notified about the ad call status.
     * @param adCallId       The ID of the ad call.
     *
     * @see #load(AdCallResponse, GfpDedupeManager.AdCallListener)
     * @see #load(AdCallResponse, AdParam, GfpDedupeManager.AdCallListener)
     */
    public void load(@NonNull AdCallResponse adCall, @NonNull AdParam adParam,
                     @Nullable GfpDedupeManager.AdCallListener adCallListener, @NonNull String adCallId
    ) {
        // Same order as the other loads: release the old mediator, check the state, then replace
        // it.
        destroyMediator();

        Validate.checkState(!destroyed, "Cannot load ad after destroy. (it is no longer available)");

        this.adCall = adCall;
        this.adParam = adParam;
        this.adCallListener = adCallListener;
        mediator = new UnifiedAdMediator(context, adParam, this, false, adCallId);
        mediator.requestAdWithParam(adCall, adapterClasses, buildRequestConfig());

    }

    public final void loadAd(@Nullable AdCallResponse adCall, @Nullable GfpDedupeManager.AdCallListener adCallListener) {
        destroyMediator();

        Validate.checkState(!destroyed, "Cannot load ad after destroy. (it is no longer available)");

        this.adCall = adCall;
        this.adCallListener = adCallListener;
        // Built without an explicit id, so the mediator's own request id is used.
        mediator = new UnifiedAdMediator(context, adParam, this, false);
        if (adCall != null) {
            mediator.requestAdWithParam(adCall, adapterClasses, buildRequestConfig());
        } else {
            mediator.requestAd(adapterClasses, buildRequestConfig());
        }
    }

    /**
     * Prefetches ad data for the specified ad options and saves it to disk cache for future reuse.
     *
     * @param adParam   The ad parameters for the ad to be prefetched.
     * @param callback  The callback to be notified about the prefetching status.
     */
    public void prefetch(
            @NonNull AdParam adParam,
            @Nullable GfpAdCacheManager.PrefetchCallback callback
    ) {
        // Replaces any running mediator, so an ad load in progress on this instance is destroyed
        // by a prefetch. The adParam field is left unchanged.
        destroyMediator();

        Validate.checkState(!destroyed, "Cannot load ad after destroy. (it is no longer available)");

        this.prefetchCallback = callback;
        this.mediator = new UnifiedAdMediator(context, adParam, this, true);

        // The prefetch mediator's request id doubles as the debugger id for this prefetch.
        final String adCallId = mediator.getRequestId();
        final String adUnitId = adParam.getAdUnitId();

        AdDebuggerEventStore.INSTANCE.logAdCallEvent(
                adCallId,
                EventType.CACHE_PREFETCH_STARTED,
                adUnitId,
                false,
                () -> {
                    try {
                        return new JSONObject()
                                .put(ADUNIT_ID_KEY, adUnitId)
                                .put("prefetchAdCallId", adCallId)
                                .toString();
                    } catch (Exception e) {
                        return "{}";
                    }
                }
        );

        // The callback goes to the mediator directly and is also kept in prefetchCallback for
        // notifyPrefetchFailed.
        mediator.requestAdWithCallback(adapterClasses, buildRequestConfig(), callback);
    }

    /**
     * Returns the cache type based on the current ad configuration.
     *
     * @return The corresponding cache type, or null if no supported type matches.
     */
    @Nullable
    public GfpAdCacheType getCacheType() {
        // Banner requests are never cached.
        if (hasFlag(FLAG_BANNER)) {
            return null;
        }

        // Native and native simple together have no single cache type. This can happen only via
        // setNativeAd, because the template path leaves FLAG_NATIVE unset.
        if (hasFlag(FLAG_NATIVE) && hasFlag(FLAG_NATIVE_SIMPLE)) {
            return null;
        }

        if (hasFlag(FLAG_NATIVE)) {
            return GfpAdCacheType.NativeAd.INSTANCE;
        }

        // The template path lands here. Without template options, the cache type carries null.
        if (hasFlag(FLAG_NATIVE_SIMPLE)) {
            GfpNativeTemplateOptions templateOptions =
                    nativeSimpleAdOptions != null ? nativeSimpleAdOptions.getNativeTemplateOptions() : null;
            return new GfpAdCacheType.NativeSimpleAd(templateOptions);
        }

        return null;
    }

    @VisibleForTesting
    public void destroyMediator() {
        if (mediator != null) {
            mediator.destroy();
        }
        // Cleared even if already null, so getAdCallId and getResponseInfo return null after a
        // destroy or before the next load.
        mediator = null;
    }

    /**
     * Destroys the module and releases any resources used.
     */
    public void destroy() {
        // Set first so background prefetch work and cache callbacks that are still running see it.
        // Options, adapters and adParam are kept. Only references to the context and listeners are
        // dropped.
        destroyed = true;

        context = null;
        userShowInterestListener = null;
        bannerAdViewLoadedListener = null;
        nativeAdLoadedListener = null;
        nativeSimpleAdLoadedListener = null;
        adCallListener = null;
        adEventListener = null;
        prefetchCallback = null;
        nativeTemplateEnabled = false;
        currentAd = null;

        destroyMediator();
    }

    /**
     * Returns the AdCallResponse object containing the received ad's information.
     *
     * @return The AdCallResponse object with the ad's information.
     */
    public AdCallResponse getAdCall() {
        return adCall;
    }

    /**
     * Returns the AdParam associated with this ad.
     *
     * @return The AdParam object representing the ad parameters.
     */
    public AdParam getAdParam() {
        return adParam;
    }

    /**
     * Returns the unique identifier of the ad call request.
     *
     * @return The ad call request ID as a string.
     */
    @Nullable
    public String getAdCallId() {
        if (mediator != null) {
            return mediator.getRequestId();
        }
        return null;
    }

    /**
     * Retrieves the response information of the ad.
     *
     * @return The response information of the ad.
     */
    public GfpResponseInfo getResponseInfo() {
        if (mediator != null) {
            return mediator.getResponseInfo();
        }
        return null;
    }

    /**
     * Sets the timeout duration for ad requests.
     *
     * @param timeoutMillis The timeout duration in milliseconds.
     */
    public void setTimeoutMillis(@IntRange(from = 0) long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Returns the timeout duration for ad requests in milliseconds.
     *
     * @return The timeout duration in milliseconds.
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @VisibleForTesting
    public UnifiedAdMutableParam buildRequestConfig() {
        // Unset options fall back to defaults from their builders, so the combined param always
        // carries all three option objects.
        GfpBannerAdOptions bannerAdOptions = this.bannerAdOptions != null ? this.bannerAdOptions : new GfpBannerAdOptions.Builder().build();
        GfpNativeAdOptions nativeAdOptions = this.nativeAdOptions != null ? this.nativeAdOptions : new GfpNativeAdOptions.Builder().build();
        GfpNativeSimpleAdOptions nativeSimpleAdOptions = this.nativeSimpleAdOptions != null ? this.nativeSimpleAdOptions : new GfpNativeSimpleAdOptions.Builder().build();
        return new UnifiedAdMutableParam(bannerAdOptions, nativeAdOptions, nativeSimpleAdOptions, clickHandler, userShowInterestListener);
    }

    /**
     * Notifies the ad call received from the ad server.
     *
     * @param adCall The ad call response.
     */
    public void notifyReceived(@NonNull AdCallResponse adCall) {
        if (adCallListener != null) {
            adCallListener.onReceived(adCall);
        }
    }

    /**
     * Notifies the callback listener that the ad call was cancelled.
     */
    public void notifyCancelled() {
        if (adCallListener != null) {
            adCallListener.onCancelled();
        }
    }

    /**
     * Notifies the listener that a banner ad view has been loaded.
     *
     * @param adView The loaded banner ad view.
     */
    public void notifyBannerLoaded(@NonNull GfpBannerAdView adView) {
        // The listener runs before currentAd is updated. Events fired from inside this callback
        // still see the previous ad.
        if (bannerAdViewLoadedListener != null) {
            bannerAdViewLoadedListener.onBannerAdViewLoaded(adView);
        }
        currentAd = adView;
    }

    /**
     * Notifies the listener that a native ad has been loaded.
     *
     * @param nativeAd The loaded native ad.
     */
    public void notifyNativeAdLoaded(@NonNull GfpNativeAd nativeAd) {
        // In template mode the native ad is wrapped as a template ad for the simple listener. If
        // template options exist but no simple listener is set, the native listener receives the
        // plain ad instead.
        if (nativeSimpleAdOptions != null &&
            nativeSimpleAdOptions.getNativeTemplateOptions() != null &&
            nativeSimpleAdLoadedListener != null
        ) {
            nativeSimpleAdLoadedListener
                .onNativeSimpleAdLoaded(new GfpNativeTemplateAd(nativeSimpleAdOptions, nativeAd));
        } else if (nativeAdLoadedListener != null) {
            nativeAdLoadedListener.onNativeAdLoaded(nativeAd);
        }
        currentAd = nativeAd;
    }

    /**
     * Notifies the listener that a NativeSimpleAd has been loaded.
     *
     * @param nativeSimpleAd The loaded NativeSimpleAd object.
     */
    public void notifyNativeSimpleAdLoaded(@NonNull GfpNativeSimpleAd nativeSimpleAd) {
        if (nativeSimpleAdLoadedListener != null) {
            nativeSimpleAdLoadedListener.onNativeSimpleAdLoaded(nativeSimpleAd);
        }
        currentAd = nativeSimpleAd;
    }
    /**
     * Notifies the failure to request an ad and triggers the callback listener.
     */
    public void notifyFailedToLoad(@NonNull GfpError error) {
        // The mediator failure is relayed through two listeners: the ad call listener first, then
        // the event listener.
        NasLogger.w(TAG, "failedToLoad: code[%d] subCode[%s] message[%s]",
            error.getErrorCode(),
            error.getErrorSubCode(),
            error.getErrorMessage()
        );

        if (adCallListener != null) {
            adCallListener.onFailed();
        }
        if (adEventListener != null) {
            // currentAd may be null here, or may still hold an ad from an earlier successful load.
            adEventListener.onError(currentAd, error, getResponseInfo());
        }
    }

    /**
     * Notifies the ad click event to the appropriate listeners.
     */
    public void notifyAdClicked() {
        // The no-argument variant always fires. The variant with the ad fires only once an ad has
        // been delivered. The same pattern is used for impression, mute, meta, size and expandable
        // events.
        if (adEventListener != null) {
            adEventListener.onAdClicked();
            if (currentAd != null) {
                adEventListener.onAdClicked(currentAd);
            }
        }
    }

    /**
     * This method is called when an ad slot sub-view within an ad instance is clicked.
     *
     * @param index The index of the ad slot that was clicked, starting from 0.
     */
    public void notifyAdSlotClicked(@IntRange(from = 0) int index) {
        if (adEventListener != null) {
            // Unlike the other events, this passes currentAd even when it is null.
            adEventListener
                .onAdSlotClicked(
                    currentAd,
                    index
                );
        }
    }

    /**
     * Notifies the listener that an ad impression has occurred.
     */
    public void notifyAdImpression() {
        if (adEventListener != null) {
            adEventListener.onAdImpression();
            if (currentAd != null) {
                adEventListener.onAdImpression(currentAd);
            }
        }
    }

    /**
     * Notifies the listener that an ad has been rendered.
     */
    public void notifyAdRendered() {
        // Has no variant without the ad, so nothing is reported before an ad is delivered.
        if (adEventListener != null && currentAd != null) {
            adEventListener.onAdRendered(currentAd);
        }
    }

    /**
     * Notifies the listener that the ad has been muted.
     */
    public void notifyAdMuted() {
        if (adEventListener != null) {
            adEventListener.onAdMuted();
            if (currentAd != null) {
                adEventListener.onAdMuted(currentAd);
            }
        }
    }

    /**
     * Notifies an error related to the ad.
     */
    public void notifyAdError(@NonNull GfpError error) {
        NasLogger.w(TAG, "adError: code[%d] subCode[%s] message[%s]",
            error.getErrorCode(),
            error.getErrorSubCode(),
            error.getErrorMessage()
        );
        if (adEventListener != null) {
            adEventListener.onError(currentAd, error, getResponseInfo());
        }
    }

    /**
     * Notifies the ad meta change event with the provided metadata.
     *
     * @param metaData The metadata associated with the ad.
     */
    public void notifyAdMetaChanged(@NonNull Map<String, String> metaData) {
        if (adEventListener != null) {
            adEventListener.onAdMetaChanged(metaData);
            if (currentAd != null) {
                adEventListener.onAdMetaChanged(currentAd, metaData);
            }
        }
    }

    /**
     * Notifies the listener that the ad size has changed.
     */
    public void notifyAdSizeChanged(@NonNull GfpBannerAdSize adSize) {
        if (adEventListener != null) {
            adEventListener.onAdSizeChanged(adSize);
            if (currentAd != null) {
                adEventListener.onAdSizeChanged(currentAd, adSize);
            }
        }
    }

    /**
     * Notifies the listener of an expandable ad event.
     *
     * @param state The event state.
     */
    public void notifyExpandableAdEvent(ExpandableAdEvent state) {
        if (adEventListener != null) {
            adEventListener.onExpandableAdEvent(state);
            if (currentAd != null) {
                adEventListener.onExpandableAdEvent(currentAd, state);
            }
        }
    }

    /**
     * Only failures are relayed from here, and only while a prefetch callback is set. destroy
     * clears it.
     */
    public void notifyPrefetchFailed(@NonNull GfpAdCacheError cacheError) {
        if (prefetchCallback != null) {
            prefetchCallback.onFailure(cacheError);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
