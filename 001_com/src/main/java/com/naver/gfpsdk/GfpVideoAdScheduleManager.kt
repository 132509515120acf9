package com.naver.gfpsdk

import android.content.Context
import android.widget.FrameLayout

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import com.naver.ads.NasLogger
import com.naver.ads.util.Validate
import com.naver.gfpsdk.internal.AdCallResponse
import com.naver.gfpsdk.mediation.AdVideoPlayer

import org.json.JSONException
import org.json.JSONObject

/**
 * [GfpVideoAdScheduleManager]는 Video Ad Schedule(광고 편성정보)을 기반으로 동영상 광고의 로드, 표시 및 고객 콜백을 관리합니다.
 *
 * @param context 어플리케이션 컨텍스트
 * @param adScheduleParam 비디오 광고 스케줄 정보의 설정값
 * @param adParam 광고 호출 설정정보
 * @param adVideoPlayer 비디오 컨텐츠 플레이어를 제어하는 인터페이스
 * @param adContainer 광고가 출력될 부모 레이아웃 컨테이너
 */
class GfpVideoAdScheduleManager(
    private val context: Context,
    adScheduleParam: VideoAdScheduleParam,
    adParam: AdParam,
    adVideoPlayer: AdVideoPlayer,
    adContainer: FrameLayout,
) {

    @get:VisibleForTesting
    internal var adScheduleParam: VideoAdScheduleParam = adScheduleParam
    @get:VisibleForTesting
    internal var adParam: AdParam = adParam
    private val adVideoPlayer: AdVideoPlayer = adVideoPlayer

    /**
     * VideoAd Schedule(편성)의 주요 이벤트 콜백을 받기 위한 리스너
     * VideoAd Schedule 로드 성공, 완료, 에러 및 컨텐츠 일시정지/재개 요청 콜백을 수신
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    internal var adScheduleListener: VideoAdScheduleListener? = null

    /**
     * VideoAd의 주요 이벤트 콜백을 받기 위한 리스너
     * 광고 콜백 로드(onAdLoaded), 시작준비(Linear: onAdStartReady, NonLinear: onAdNonLinearStartReady), 시작(onAdStarted), 클릭(onAdClicked), 완료(onAdCompleted), 에러(onError)
     */
    @VisibleForTesting
    internal var adListener: VideoAdListener? = null

    /**
     * AdQoe 콜백을 수신하기 위한 리스너
     */
    @VisibleForTesting
    internal var qoeListener: GfpVideoAdQoeListener? = null

    /**
     * 비디오 광고 진행에 필요한 옵션
     */
    @VisibleForTesting
    internal var videoAdOptions: GfpVideoAdOptions? = null

    /**
     * app module에서 광고배송 설정시 remindTextContainer를 수신받아 저장
     */
    @VisibleForTesting
    internal var outerRemindTextAdViewContainer: FrameLayout? = null

    /**
     * app module에서 광고배송 설정시 remindTextAdViewAttributes 수신받아 저장
     */
    @VisibleForTesting
    internal var remindTextAdViewAttributes: RemindTextAdViewAttributes? = null

    @VisibleForTesting
    internal var scheduleProcessor: VideoScheduleProcessor? = null

    @VisibleForTesting
    internal var adBreakManager: VideoAdBreakManager? = null
    private var adContainer: FrameLayout = adContainer
    @VisibleForTesting
    internal var isSchedulePaused = false

    var gfpVideoProperties: GfpVideoProperties? = null

    /**
     * 주입된 동영상 광고 응답
     */
    @VisibleForTesting
    internal var injectedAdCallResponse: AdCallResponse? = null

    /**
     * Video Ads 편성 정보를 로딩
     */
    fun load() {
        NasLogger.i(TAG, "load")
        // Release any previous processor and break manager first so two schedules never run at
        // once. This also clears any injected response from an earlier call.
        destroy()
        val scheduleId = adScheduleParam.adScheduleId
        // A null, empty or whitespace-only id is reported to the schedule listener and nothing new
        // is started.
        if (scheduleId.isNullOrBlank()) {
            val error = GfpError(
                GfpErrorType.VIDEO_SCHEDULE_MISSING_AD_SCHEDULE_ID_ERROR,
                "GFP_MISSING_PARAM",
                "adScheduleId param is null."
            )
            adScheduleError(error)
            return
        }
        var processor = scheduleProcessor
        if (processor != null) {
            processor.execute()
        } else {
            processor = VideoScheduleProcessor(adScheduleParam, this)
            processor.execute()
            scheduleProcessor = processor
        }
    }

    /**
     * Media 회사 응답 편성 정보를 로딩한다.
     *
     * @param adScheduleResponse 미디어 회사에서 전달 받은 편성 정보
     */
    fun loadWithAdSchedule(adScheduleResponse: VideoScheduleResponse) {
        NasLogger.i(TAG, "loadWithAdSchedule")
        destroy()
        adScheduleLoaded(adScheduleResponse)
    }

    /**
     * 미디어 회사 응답 광고 응답을 로딩한다.
     *
     * @param adCallResponse 광고 응답
     */
    fun loadWithAdCallResponse(adCallResponse: AdCallResponse) {
        NasLogger.i(TAG, "loadWithAdCallResponse")
        // destroy() clears injectedAdCallResponse, so it must run before the new response is
        // stored on the next line.
        destroy()
        injectedAdCallResponse = adCallResponse
        // Wrap the single response in a one-break schedule (id "injected", start delay 0, one
        // source) so it goes through the same adScheduleLoaded path as a fetched schedule.
        val videoScheduleResponse = VideoScheduleResponse(
            head = null,
            requestId = adCallResponse.requestId,
            videoAdScheduleId = "",
            adBreaks = listOf(
                VideoScheduleResponse.AdBreak(
                    id = "injected",
                    startDelay = 0,
                    preFetch = 0,
                    adUnitId = adCallResponse.adUnit,
                    adSources = listOf(VideoScheduleResponse.AdSource("1", 0))
                )
            ),
            error = null,
            startOffsetUse = 0
        )
        adScheduleLoaded(videoScheduleResponse)
    }

    /**
     * 현재 진행되고 있거나, 예약된 광고를 pause
     */
    fun pause() {
        NasLogger.i(TAG, "pause")
        // The flag outlives the current break manager, so a manager created later by
        // adScheduleLoaded starts paused too.
        isSchedulePaused = true
        adBreakManager?.pauseAds()
    }

    /**
     * 현재 진행되고 있거나, 예약된 광고를 resume
     */
    fun resume() {
        NasLogger.i(TAG, "resume")
        isSchedulePaused = false
        adBreakManager?.resumeAds()
    }

    /**
     * Skip Button 이 보여지면 Skip 동작을 진행합니다.
     */
    fun skip() {
        NasLogger.i(TAG, "skip")
        adBreakManager?.skipAd()
    }

    /**
     * Skip Button 이 보이지 않아도 Skip 동작을 진행합니다.
     */
    fun forceSkip() {
        NasLogger.i(TAG, "forceSkip")
        adBreakManager?.forceSkipAd()
    }

    /**
     * 광고 클릭 이벤트를 수동으로 처리합니다.
     */
    fun clickVideoAd() {
        NasLogger.i(TAG, "clickVideoAd")
        adBreakManager?.clickVideoAd()
    }

    /**
     * Video Ads 리소스를 destroy합니다.
     */
    fun destroy() {
        // Cleared so a later load() or loadWithAdSchedule() does not reuse an injected response.
        injectedAdCallResponse = null

        scheduleProcessor?.destroy()
        scheduleProcessor = null

        adBreakManager?.destroy()
        adBreakManager = null
    }

    fun showNonLinearAdContainer() {
        adBreakManager?.showAdContainer()
    }

    fun hideNonLinearAdContainer() {
        adBreakManager?.hideAdContainer()
    }

    fun showLinearAdOverlayUi() {
        adBreakManager?.showOverlay()
    }

    fun hideLinearAdOverlayUi() {
        adBreakManager?.hideOverlay()
    }

    /**
     * 사용자가 제출한 FrameLayout을 설정합니다.
     *
     * @param container 배치 할 FrameLayout 인스턴스
     */
    fun setOuterRemindTextAdViewContainer(container: FrameLayout?) {
        // A null container clears the stored value but is not forwarded, so the current manager
        // keeps the container it already has.
        outerRemindTextAdViewContainer = container
        container?.let {
            adBreakManager?.setRemindTextContainer(it)
        }
    }

    /**
     * 광고배송의 텍스트뷰 위치와 크기에 관한 속성을 설정합니다.
     * @param attributes 광고배송의 속성
     */
    fun setOuterRemindTextAdViewAttributes(attributes: RemindTextAdViewAttributes) {
        // Stored for managers created later and forwarded to the current one, if any. The same
        // pattern applies to options and the ad container.
        remindTextAdViewAttributes = attributes
        adBreakManager?.setRemindTextAttributes(attributes)
    }

    /**
     * 동영상 광고 스케줄 리스너를 설정합니다.
     * @param listener VideoAd Schedule(편성)의 주요 이벤트 콜백을 처리할 리스너 설정
     */
    fun setAdScheduleListener(listener: VideoAdScheduleListener?) {
        adScheduleListener = listener
    }

    /**
     * 동영상 광고 이벤트 리스너를 설정합니다.
     * @param listener VideoAd의 주요 이벤트 콜백을 처리할 리스너 설정
     */
    fun setAdListener(listener: VideoAdListener?) {
        adListener = listener
    }

    /**
     * 동영상 QOE 이벤트 리스너를 설정합니다.
     * @param listener AdQoe 콜백을 처리할 리스너
     */
    fun setQoeListener(listener: GfpVideoAdQoeListener?) {
        qoeListener = listener
    }

    /**
     * 비디오 광고 진행에 필요한 옵션을 설정합니다.
     */
    fun setVideoAdOptions(videoAdOptions: GfpVideoAdOptions) {
        this.videoAdOptions = videoAdOptions
        adBreakManager?.setVideoAdOptions(videoAdOptions)
    }

    /**
     * 동영상 광고 부모 레이아웃을 변경합니다.
     */
    fun setAdContainer(adContainer: FrameLayout) {
        this.adContainer = adContainer
        adBreakManager?.setParentLayout(adContainer)
    }

    /**
     * VideoAd Schedule을 load 성공한 경우 호출 되는 API.
     *
     * @param videoScheduleResponse 광고 스케줄 응답 정보
     */
    internal fun adScheduleLoaded(videoScheduleResponse: VideoScheduleResponse) {
        NasLogger.i(TAG, "Video schedule loaded")
        val manager = VideoAdBreakManager(this, adVideoPlayer)
        // Options are applied before ready(), while QoE and remind-text settings are applied after
        // it.
        videoAdOptions?.let {
            manager.setVideoAdOptions(it)
        }
        manager.ready(
            context,
            videoScheduleResponse,
            adParam,
            adContainer,
            adScheduleParam,
            injectedAdCallResponse,
        )
        qoeListener?.let {
            manager.setQoeListener(it)
        }
        outerRemindTextAdViewContainer?.let {
            manager.setRemindTextContainer(it)
        }
        remindTextAdViewAttributes?.let {
            manager.setRemindTextAttributes(it)
        }
        // Pause is applied before startScheduling() so a paused schedule does not begin playback.
        if (isSchedulePaused) {
            NasLogger.i(TAG, "adBreakManager.pause()")
            manager.pauseAds()
        }
        manager.startScheduling()
        // The field is assigned only after scheduling starts. The schedule listener is notified
        // last, so it can already reach this manager through the public methods.
        adBreakManager = manager
        adScheduleListener?.onScheduleLoaded(videoScheduleResponse)
    }

    /**
     * VideoAd Schedule(편성)을 load 실패한 경우 호출 되는 API.
     *
     * @param error 에러 정보
     */
    internal fun adScheduleError(error: GfpError) {
        NasLogger.w(
            TAG,
            "adScheduleError: code[${error.errorCode}] subCode[${error.errorSubCode}] message[${error.errorMessage}]"
        )
        adScheduleListener?.onError(error)
    }

    /**
     * VideoAd Schedule(편성)이 완료된 경우 호출 되는 API.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun adScheduleCompleted() {
        // Resources are released before the listener is told, so a listener that calls load()
        // starts from an empty state.
        destroy()
        adScheduleListener?.onScheduleCompleted()
    }

    /**
     * VideoAd의 Load 성공한 경우 호출 되는 API.
     *
     * @param ad 광고 객체
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun adLoaded(ad: GfpVideoAd) {
        adListener?.onAdLoaded(ad)
    }

    /**
     * VideoAd Loading 결과, 시작 가능한 상태에 도달 하고나서 호출 되는 API.
     *
     * @param ad 광고 객체
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun adStartReady(ad: GfpVideoAd) {
        adListener?.onAdStartReady(ad)
    }

    /**
     * non linear 광고가 시작 가능한 상태에 도달 하고나서 호출 되는 API.
     *
     * @param ad 광고 객체
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun adNonLinearStartReady(ad: GfpVideoAd) {
        adListener?.onAdNonLinearStartReady(ad)
    }

    /**
     * VideoAd의 시작된 이후에 호출 되는 API.
     *
     * @param ad 광고 객체
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun adStarted(ad: GfpVideoAd) {
        adListener?.onAdStarted(ad)
    }

    /**
     * VideoAd의 클릭 event 가 발생한 경우 호출 되는 API.
     *
     * @param ad 광고 객체
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun adClicked(ad: GfpVideoAd) {
        adListener?.onAdClicked(ad)
    }


    /**
     * VideoAd의 재생이 완료 된 이후에 호출 되는 API.
     *
     * @param ad 광고 객체
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun adCompleted(ad: GfpVideoAd) {
        adListener?.onAdCompleted(ad)
    }

    /**
     * VideoAd의 Error 발생시 호출 되는 API.
     *
     * @param ad    광고 객체
     * @param error Error 객체
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun adError(ad: GfpVideoAd, error: GfpError) {
        adListener?.onError(ad, error)
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun contentPauseRequest() {
        adScheduleListener?.onContentPauseRequest()
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun contentResumeRequest() {
        adScheduleListener?.onContentResumeRequest()
    }

    /**
     * JSON 문자열로 전달된 AdSchedule 편성정보와 광고 요청 정보를 설정한다.
     *
     * @param advertiseParams scheduleParam, adRequestParam 을 담은 JSON 문자열
     */
    fun setAdvertiseParams(advertiseParams: String?) {
        try {
            // A missing "scheduleParam" or "adRequestParam" key, or malformed JSON, is logged and
            // ends the update. A parsed schedule param is kept even if "adRequestParam" then
            // fails.
            val json = JSONObject(Validate.checkNotNull(advertiseParams))
            val videoAdScheduleParam = json.getJSONObject("scheduleParam")
            // A null result (an incomplete scheduleParam) keeps the previous schedule param, and
            // the ad params are still applied.
            jsonToVideoAdScheduleParam(videoAdScheduleParam)?.let {
                adScheduleParam = it
            }
            val adParam = json.getJSONObject("adRequestParam")
            this.adParam = jsonToAdParam(adParam, this.adParam)
        } catch (e: JSONException) {
            NasLogger.w(TAG, e.message)
        }
    }

    @VisibleForTesting
    internal fun jsonToVideoAdScheduleParam(scheduleParam: JSONObject): VideoAdScheduleParam? {
        return try {
            // All of adScheduleId, contentsDuration and adSchedulePolicy with pre/mid/post are
            // required. Any missing key yields null.
            val scheduleId = scheduleParam.getString("adScheduleId")
            val duration = scheduleParam.getLong("contentsDuration")
            val policy = scheduleParam.getJSONObject("adSchedulePolicy")
            val builder = VideoAdScheduleParam.Builder(scheduleId).setDuration(duration)
            // Each policy is resolved against the current schedule param, so immutable
            // pre/mid/post policies survive a JSON update.
            val prevPre = adScheduleParam.param?.preAdPolicy
            val prePolicy = getPolicy(prevPre, policy.getBoolean("pre"))
            val prevMid = adScheduleParam.param?.midAdPolicy
            val midPolicy = getPolicy(prevMid, policy.getBoolean("mid"))
            val prevPost = adScheduleParam.param?.postAdPolicy
            val postPolicy = getPolicy(prevPost, policy.getBoolean("post"))
            builder.setAdSchedulePolicy(prePolicy, midPolicy, postPolicy).build()
        } catch (e: JSONException) {
            NasLogger.w(TAG, e.message)
            null
        }
    }

    /**
     * 이전 정책이 없거나 변경 가능한 경우에만 현재 값으로 새 정책을 만든다.
     */
    @VisibleForTesting
    internal fun getPolicy(
        prevPolicy: VideoAdScheduleParam.SchedulePolicy?,
        currentPolicy: Boolean
    ): VideoAdScheduleParam.SchedulePolicy {
        // An immutable previous policy wins over the JSON value. For example, previous immutable
        // false with JSON true keeps false. Otherwise a new policy is built from the JSON value
        // with true as the second argument.
        return if (prevPolicy != null && !prevPolicy.isMutable) {
            prevPolicy
        } else VideoAdScheduleParam.SchedulePolicy.valueOf(currentPolicy, true)
    }

    @VisibleForTesting
    internal fun jsonToAdParam(adRequestParam: JSONObject, reqAdPram: AdParam?): AdParam {
        val adParamMap = HashMap<String, String>()
        try {
            val keys = adRequestParam.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getString throws on a JSON null value. The loop then stops and keeps only the
                // keys read so far, and the key order is not defined by JSONObject.
                val value = adRequestParam.getString(key)
                adParamMap[key] = value
            }
        } catch (e: JSONException) {
            NasLogger.w(TAG, e.message)
        }
        // Start from the existing AdParam so its other settings are carried over, and only the
        // custom params come from the JSON.
        val builder = reqAdPram?.buildUpon() ?: AdParam.Builder()
        return builder.setCustomParam(adParamMap).build()
    }

    companion object {
        private val TAG = GfpVideoAdScheduleManager::class.java.simpleName
    }
}
