/*
 * Coordinates one ad request. The mediation processor fetches and picks ads, and the adapter
 * processor runs the picked adapter; this class listens to both and records timings and errors in
 * a response-info collector. A request starts with requestAd or requestAdWithParam. An adapter
 * load failure or a pick error clears the adapter and asks the mediation processor to pick again.
 * A mediation or cache failure reports to the subclass and then destroys everything. Subclasses
 * supply the product type and the timeout, and they handle the final failures.
 */
package com.naver.gfpsdk;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.naver.ads.NasLogger;
import com.naver.gfpsdk.caching.GfpAdCacheError;
import com.naver.gfpsdk.caching.GfpAdCacheManager;
import com.naver.gfpsdk.internal.AdCallResponse;
import com.naver.gfpsdk.internal.AdDebuggerEventStore;
import com.naver.gfpsdk.internal.AdType;
import com.naver.gfpsdk.internal.InternalGfpSdk;
import com.naver.gfpsdk.internal.MediationListener;
import com.naver.gfpsdk.internal.MediationProcessor;
import com.naver.gfpsdk.internal.PickedAd;
import com.naver.gfpsdk.mediation.GfpAdAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class AdMediator<T1 extends GfpAdAdapter, T2>
    implements
    MediationListener<T1>,
    AdapterProcessorListener {

    public static final String TAG = "AdMediator";

    protected final Context context;
    protected final AdParam adParam;
    public final String requestId;
    /**
     * Collects timing and error data across the whole request; getResponseInfo and the debugger
     * store each build a snapshot from it.
     */
    public final ResponseInfoCollector responseInfo = new ResponseInfoCollector();

    protected final MediationProcessor<T1> mediationProcessor;
    protected final AdapterProcessor adapterProcessor;

    /**
     * The Mutable param.
     * <p>
     * {@link AdMediator#requestAd(Set, Object)} 에서 설정
     */
    @Nullable
    protected T2 mutableParam;

    /**
     * Prefetch callback
     */
    @Nullable
    public GfpAdCacheManager.PrefetchCallback prefetchCallback;

    public AdMediator(
        @NonNull Context context,
        @NonNull AdParam adParam,
        boolean diskCacheMode
    ) {
        // A random UUID becomes the request ID when none is given, and the same ID goes to both
        // processors.
        this(
            context,
            adParam,
            diskCacheMode,
            UUID.randomUUID().toString()
        );
    }

    public AdMediator(
        @NonNull Context context,
        @NonNull AdParam adParam,
        boolean diskCacheMode,
        @NonNull String requestId
    ) {
        // initialize the SDK if it has not been started yet
        if (!InternalGfpSdk.isStarted()) {
            GfpSdk.initialize(context);
        }
        this.context = context;
        this.adParam = adParam;
        this.requestId = requestId;
        this.mediationProcessor = new MediationProcessor<>(
            context,
            adParam,
            requestId,
            diskCacheMode
        );

        // Passing this routes adapter load results back to the mediator through onSuccessToLoad
        // and onFailedToLoad.
        adapterProcessor = new AdapterProcessor(this, requestId);
    }

    /**
     * 광고 요청
     */
    @CallSuper
    public void requestAd(
        @NonNull Set<Class<? extends T1>> availableAdapterSet,
        @NonNull T2 mutableParam
    ) {
        // The parameter is stored before the request starts, so it is in place before any
        // mediation callback arrives; destroy clears it.
        this.mutableParam = mutableParam;
        // The request time is set here, and onReceivedAdCallResponse later sets the receive time
        // on the same collector.
        responseInfo.setRequestTimeMillis(System.currentTimeMillis());
        mediationProcessor.startRequest(
            getProductType(),
            getAdFormatNames(),
            availableAdapterSet,
            getRequestTimeout(),
            isCustomTimeout(),
            this
        );
    }

    /**
     * 광고 요청
     */
    @CallSuper
    public void requestAdWithParam(
        @NonNull AdCallResponse adCallResponse,
        @NonNull Set<Class<? extends T1>> availableAdapterSet,
        @NonNull T2 mutableParam
    ) {
        this.mutableParam = mutableParam;
        responseInfo.setRequestTimeMillis(System.currentTimeMillis());
        // Same as requestAd, but the processor is handed an existing ad call response along with
        // the adapter set.
        mediationProcessor.startRequestWithResponse(
            getProductType(),
            getAdFormatNames(),
            adCallResponse,
            availableAdapterSet,
            getRequestTimeout(),
            isCustomTimeout(),
            this
        );
    }

    /**
     * 광고 요청
     */
    public void requestAdWithCallback(
        @NonNull Set<Class<? extends T1>> availableAdapterSet,
        @NonNull T2 mutableParam,
        @Nullable GfpAdCacheManager.PrefetchCallback prefetchCallback
    ) {
        // The callback is set before requestAd, so it is in place when mediation begins; passing
        // null clears any earlier callback.
        this.prefetchCallback = prefetchCallback;
        requestAd(availableAdapterSet, mutableParam);
    }

    /**
     * 리소스 해제
     */
    @CallSuper
    public void destroy() {
        mediationProcessor.cancelRequest();
        adapterProcessor.clearAdapter();
        mutableParam = null;
    }

    /**
     * 현재 어댑터를 해제하고 다음 광고를 고른다
     */
    public final void cancel() {
        // Releases the current adapter before the next pick; both onErrorDuringAdapterPick and
        // onFailedToLoad end here.
        adapterProcessor.clearAdapter();
        mediationProcessor.checkAdsAndPick();
    }

    public abstract AdType getProductType();

    public abstract long getRequestTimeout();

    /**
     * Subclasses return true when their timeout was set by the caller; this flag goes to the
     * mediation processor together with the timeout.
     */
    public boolean isCustomTimeout() {
        return false;
    }

    @NonNull
    public List<String> getAdFormatNames() {
        // The default is a single format name taken from the product type's label; for example, a
        // type labeled "banner" yields ["banner"].
        return Collections.singletonList(getProductType().getLabel());
    }

    /**
     * {@link MediationProcessor} 에서 광고 선택에 실패했을 때 동작
     */
    public abstract void onFailed(@NonNull GfpError error);

    /**
     * {@link MediationProcessor} 에서 광고 선택 후 캐시 작업 중 실패했을 때 동작
     */
    public abstract void onCacheError(@NonNull GfpAdCacheError cacheError);

    @Nullable
    public final String getAdProviderName() {
        return adapterProcessor.getAdProviderName();
    }

    @Nullable
    public final AdContextInfo getAdContextInfo() {
        return adapterProcessor.getAdContextInfo();
    }

    public final GfpResponseInfo getResponseInfo() {
        return responseInfo.build();
    }

    public final String getRequestId() {
        return requestId;
    }

    @CallSuper
    @Override
    public void onReceivedAdCallResponse(@NonNull AdCallResponse adCallResponse) {
        responseInfo.setReceiveTimeMillis(System.currentTimeMillis());
        String requestId = adCallResponse.getRequestId();
        // An empty request ID from the response is stored as null rather than as an empty string.
        responseInfo.setRequestId(requestId.isEmpty() ? null : requestId);
    }

    @CallSuper
    @Override
    public void onPickedAd(@NonNull PickedAd pickedAd) {
        String adapterClassName;
        // Prefers the live adapter's simple class name, and falls back to the name the picked ad
        // carries when no adapter is set yet.
        GfpAdAdapter adapter = adapterProcessor.getAdapter();
        if (adapter != null) {
            adapterClassName = adapter.getClass().getSimpleName();
        } else {
            adapterClassName = pickedAd.getAdapterClassName();
        }

        String creativeId = pickedAd.getCreativeId();
        responseInfo.onAdapterRequested(
            adapterClassName,
            creativeId,
            System.currentTimeMillis()
        );
    }

    @Override
    public final void onErrorDuringAdapterPick(@NonNull GfpError gfpError) {
        NasLogger.w(
            TAG,
            "onErrorDuringAdapterPick: code[%d] subCode[%s] message[%s]",
            gfpError.getErrorCode(),
            gfpError.getErrorSubCode(),
            gfpError.getErrorMessage()
        );

        // The error is recorded first, then cancel drops the adapter and asks for another pick, so
        // a pick error need not end the request.
        responseInfo.addError(gfpError);
        cancel();
    }

    @Override
    public final void onFailedToMediate(@NonNull GfpError gfpError) {
        NasLogger.e(
            TAG,
            "onFailedToMediate: code[%d] subCode[%s] message[%s]",
            gfpError.getErrorCode(),
            gfpError.getErrorSubCode(),
            gfpError.getErrorMessage()
        );

        responseInfo.addError(gfpError);
        // The snapshot is stored before onFailed and destroy run, so the debugger store keeps the
        // full error list.
        AdDebuggerEventStore.INSTANCE.recordResponseInfo(requestId, responseInfo.build());
        onFailed(gfpError);
        // destroy runs after the subclass callback, so onFailed can still read mutableParam before
        // it is cleared.
        destroy();
    }

    @Override
    public final void onFailedToCache(@NonNull GfpAdCacheError gfpError) {
        onCacheError(gfpError);
        // Cache failures follow the same order, subclass first and teardown second, but this path
        // records nothing in the response info.
        destroy();
    }

    @CallSuper
    @Override
    public void onSuccessToLoad(@NonNull GfpAd gfpAd) {
        responseInfo.onAdapterLoaded(System.currentTimeMillis());
        AdDebuggerEventStore.INSTANCE.recordResponseInfo(requestId, responseInfo.build());
        // Once an ad has loaded, the remaining candidates and the request timeout are no longer
        // needed, so both are cleared.
        mediationProcessor.clearPendingAds();
        mediationProcessor.stopRequestTimeout();
    }

    @CallSuper
    @Override
    public void onFailedToLoad(@NonNull GfpError gfpError) {
        // The failure time and error are recorded against the current adapter before cancel moves
        // on to the next candidate.
        responseInfo.onAdapterError(System.currentTimeMillis(), gfpError);
        cancel();
    }
}
