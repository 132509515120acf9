package com.naver.gfpsdk.caching

import android.content.Context
import com.naver.ads.deferred.Deferrer
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.InternalGfpAdCacheManager
import com.naver.gfpsdk.internal.AdCallResponse

/**
 * 네이티브 광고를 사전에 프리페치(prefetch)하고, 캐시된 응답을 로드할 수 있게 해주는 캐시 매니저입니다.
 *
 * prefetch() : 광고 응답 데이터를 사전에 가져와 디스크에 캐싱
 * load()     : 캐시된 응답을 읽어 AdCallResponse 반환
 */
object GfpAdCacheManager {

    interface PrefetchCallback {
        fun onSuccess()
        fun onFailure(error: GfpAdCacheError)
    }

    interface LoadCallback {
        fun onSuccess(adCallResponse: AdCallResponse)
        /**
         * Failures are typed as GfpAdCacheError, so callers can branch on its sealed subclasses.
         */
        fun onFailure(error: GfpAdCacheError)
    }

    /**
     * 광고 응답 데이터를 사전에 프리페치하고 디스크에 캐시합니다.
     *
     * adUnitId가 비어 있으면 callback에 [GfpAdCacheError.Invalid]를 전달합니다.
     *
     * @param context Context
     * @param adParam 광고 요청에 사용할 파라미터 (adUnitId 필수)
     * @param type 광고 타입
     * @param callback 성공/실패 콜백 (optional)
     */
    @JvmStatic
    fun prefetch(
        context: Context,
        adParam: AdParam,
        type: GfpAdCacheType,
        callback: PrefetchCallback? = null,
    ) {
        val adUnitId = adParam.adUnitId
        // Null, empty and whitespace-only ids are all rejected, and InternalGfpAdCacheManager is
        // never called for them.
        if (adUnitId.isNullOrBlank()) {
            // The failure goes through Deferrer.call rather than being invoked inline. With a null
            // callback nothing is reported.
            Deferrer.call {
                callback?.onFailure(GfpAdCacheError.Invalid("AdParam.adUnitId is required for prefetch"))
            }
            return
        }
        InternalGfpAdCacheManager.prefetch(context, type, callback, adParam)
    }

    /**
     * 광고 응답 데이터를 사전에 프리페치하고 디스크에 캐시합니다.
     *
     * adUnitId만 설정된 AdParam으로 요청합니다.
     *
     * @param context Context
     * @param adUnitId 광고 유닛 ID
     * @param type 광고 타입
     * @param callback 성공/실패 콜백 (optional)
     */
    @Deprecated(
        "Use prefetch(context, adParam, type, callback) instead to include publisher targeting parameters.",
        ReplaceWith("prefetch(context, AdParam.Builder().setAdUnitId(adUnitId).build(), type, callback)", "com.naver.gfpsdk.AdParam")
    )
    @JvmStatic
    fun prefetch(
        context: Context,
        adUnitId: String,
        type: GfpAdCacheType,
        callback: PrefetchCallback? = null,
    ) {
        // Unlike the AdParam overload, this one has no blank check: the id goes to the internal
        // manager as given, in an AdParam that holds only that id.
        InternalGfpAdCacheManager.prefetch(context, type, callback, AdParam.Builder().setAdUnitId(adUnitId).build())
    }

    /**
     * 캐시된 광고 응답에서 AdCallResponse를 반환합니다.
     *
     * adUnitId가 비어 있으면 callback에 [GfpAdCacheError.Invalid]를 전달합니다.
     *
     * @param context Context
     * @param adParam 광고 요청에 사용할 파라미터 (adUnitId 필수)
     * @param type 광고 타입
     * @param callback 성공/실패 콜백
     * @param autoPrefetchNext true이면 다음 광고를 자동으로 프리페치합니다. (default: true)
     * @param prefetchCallback 자동 프리페치 성공/실패 콜백 (optional)
     */
    @JvmStatic
    fun load(
        context: Context,
        adParam: AdParam,
        type: GfpAdCacheType,
        callback: LoadCallback,
        autoPrefetchNext: Boolean = true,
        prefetchCallback: PrefetchCallback? = null,
    ) {
        val adUnitId = adParam.adUnitId
        // Same check as prefetch, but the callback is non-null here, so a blank id is always
        // reported as Invalid.
        if (adUnitId.isNullOrBlank()) {
            Deferrer.call { callback.onFailure(GfpAdCacheError.Invalid("AdParam.adUnitId is required for load")) }
            return
        }
        // The whole adParam is passed on, not just its id, so its targeting can also reach the
        // automatic next prefetch.
        InternalGfpAdCacheManager.load(context, type, callback, autoPrefetchNext, prefetchCallback, adParam)
    }

    /**
     * 캐시된 광고 응답에서 AdCallResponse를 반환합니다.
     *
     * adUnitId만 설정된 AdParam으로 요청합니다.
     *
     * @param context Context
     * @param adUnitId 광고 유닛 ID
     * @param type 광고 타입
     * @param callback 성공/실패 콜백
     * @param autoPrefetchNext true이면 다음 광고를 자동으로 프리페치합니다. (default: true)
     * @param prefetchCallback 자동 프리페치 성공/실패 콜백 (optional)
     */
    @Deprecated(
        "Use load(context, adParam, ...) instead to propagate publisher targeting to the next prefetch.",
        ReplaceWith(
            "load(context, AdParam.Builder().setAdUnitId(adUnitId).build(), type, callback, autoPrefetchNext, prefetchCallback)",
            "com.naver.gfpsdk.AdParam"
        )
    )
    @JvmStatic
    fun load(
        context: Context,
        adUnitId: String,
        type: GfpAdCacheType,
        callback: LoadCallback,
        autoPrefetchNext: Boolean = true,
        prefetchCallback: PrefetchCallback? = null,
    ) {
        // Only the id is set, so no other targeting reaches this load or the automatic next
        // prefetch.
        InternalGfpAdCacheManager.load(
            context,
            type,
            callback,
            autoPrefetchNext,
            prefetchCallback,
            AdParam.Builder().setAdUnitId(adUnitId).build(),
        )
    }

    /**
     * 캐시를 삭제합니다.
     *
     * @param context Context
     * @param adUnitId 광고 유닛 ID
     */
    @JvmStatic
    fun clear(context: Context, adUnitId: String) {
        InternalGfpAdCacheManager.clearDiskCache(context, adUnitId)
    }

    /**
     * 모든 캐시를 삭제합니다.
     *
     * @param context Context
     */
    @JvmStatic
    fun clearAll(context: Context) {
        InternalGfpAdCacheManager.clearAllDiskCache(context)
    }

}
