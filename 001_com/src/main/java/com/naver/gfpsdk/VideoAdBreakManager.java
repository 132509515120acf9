/*
 * Runs the ad breaks of one video schedule against a content player, polling every 250 ms on the
 * main looper. ready() turns each ad source of each ad break into an AdBreakSession that owns its
 * own GfpVideoAdManager. startScheduling() starts the poll. Each poll in updateAdBreaks()
 * reapplies stale view and option settings, fetches sessions whose prefetch window has opened, and
 * starts loaded linear ads or the pending non-linear ad when due. Listener callbacks advance each
 * session's AdBreakStatus, which only moves forward, and toggle the shared startingAd, adPlaying,
 * currentAdManager and contentResumePosition fields; polling stops once no relevant session is
 * unfinished.
 */
package com.naver.gfpsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.CollectionUtils;
import com.naver.ads.util.RepeatableAction;
import com.naver.gfpsdk.internal.AdCallResponse;
import com.naver.gfpsdk.internal.FilterableList;
import com.naver.gfpsdk.mediation.AdVideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ready() builds the sessions that startScheduling() and every poll read, so it runs first;
 * destroy() stops the poll, releases each session's ad manager and detaches the ad views.
 */
class VideoAdBreakManager {

    public static final String TAG = "VideoAdBreakManager";

    /**
     * The interval for the handler polling.
     */
    public static final long POLL_INTERVAL_MILLIS = 250;
    /**
     * Tolerance for mid roll offset checking.
     */
    public static final long MID_ROLL_TOLERANCE_MILLIS = 10000;
    /**
     * Time margin at the end of the content that non-linear ads should not start.
     */
    public static final long PLAYBACK_END_MARGIN_MILLIS = 5000;

    /**
     * False whenever the container, options, overlay or remind-text settings change; the next
     * poll's refreshAdBreaks() pushes them into every session and sets this back to true.
     */
    @VisibleForTesting
    public boolean upToDate = true;
    @VisibleForTesting
    public boolean paused = false;
    /**
     * Set by startAd() and cleared when any session finishes. While true, the poll neither fetches
     * nor starts sessions, the schedule is not reported complete, and player completion is not
     * taken as content completion.
     */
    @VisibleForTesting
    public boolean startingAd = false;
    /**
     * Set true only by InnerPlayerCallback. Afterwards getPlaybackTime() is pinned to the content
     * end, post-rolls become startable, and only post-roll sessions keep the schedule alive.
     */
    @VisibleForTesting
    public boolean contentCompleted = false;
    @VisibleForTesting
    public boolean overlayHidden = false;
    /**
     * Caller's request to hide the ad container; updateStatus() will not re-show the container
     * while this is true.
     */
    @VisibleForTesting
    public boolean containerHidden = false;
    /**
     * Content position saved when the first ad of a pause is requested to start, or -1 while
     * content plays; it is reset to -1 each time content resume is requested.
     */
    @VisibleForTesting
    public long contentResumePosition = -1;
    /**
     * Content length in seconds from the schedule param; a value of 0 or less removes the end
     * margin in isNonLinearAdDue().
     */
    @VisibleForTesting
    public long durationSec;
    @VisibleForTesting
    public List<AdBreakSession> adBreakSessions;
    @VisibleForTesting
    public FrameLayout parentLayout;
    @VisibleForTesting
    public FrameLayout adContainerView;
    @VisibleForTesting
    public FrameLayout remindTextContainer;
    @VisibleForTesting
    public RemindTextAdViewAttributes remindTextAttributes;
    public final AdVideoPlayer videoPlayer;
    public final AdVideoPlayer.PlayerCallback playerCallback;
    /**
     * Ad manager of the linear ad being started or played, which receives forwarded pause, resume,
     * skip, click and overlay calls; null between ads.
     */
    @VisibleForTesting
    public GfpVideoAdManager currentAdManager;
    @VisibleForTesting
    public final GfpVideoAdScheduleManager scheduleManager;
    @VisibleForTesting
    public final Handler handler = new Handler(Looper.getMainLooper());
    @VisibleForTesting
    public GfpVideoAdQoeListener qoeListener;
    /**
     * True from an ad's start callback until its completion or error callback.
     */
    public AtomicBoolean adPlaying = new AtomicBoolean(false);
    public GfpVideoAdOptions videoAdOptions;
    @VisibleForTesting
    public RepeatableAction repeatableAction;
    /**
     * The single non-linear ad held for the whole schedule; newer loads replace it until it has
     * started.
     */
    public NonLinearAdInfo nonLinearAdInfo;

    public VideoAdBreakManager(@NonNull GfpVideoAdScheduleManager scheduleManager, @NonNull AdVideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
        this.playerCallback = new InnerPlayerCallback();
        // Registered at construction so completion is tracked from the start; destroy() removes
        // this callback.
        videoPlayer.addPlayerCallback(playerCallback);
        this.scheduleManager = scheduleManager;
    }

    /**
     * The same player is handed to every session's ad manager. A completion reported while an ad
     * is starting or playing is therefore treated as the ad's and does not mark the content as
     * completed.
     */
    public class InnerPlayerCallback implements AdVideoPlayer.PlayerCallback {

        @Override
        public void onCompleted() {
            if (!startingAd && !adPlaying.get()) {
                contentCompleted = true;
            }
        }

    }

    /**
     * Starts from copyForSession() of the caller's options, or from defaults when none are set,
     * then turns on live and non-skippable when the source asks. These flags are only ever
     * switched on, so a source that is not live keeps the caller's live setting.
     */
    @NonNull
    @VisibleForTesting
    public static GfpVideoAdOptions buildSessionOptions(@NonNull VideoScheduleResponse.AdSource adSource, @Nullable GfpVideoAdOptions videoAdOptions) {
        GfpVideoAdOptions options;
        if (videoAdOptions != null) {
            options = videoAdOptions.copyForSession();
        } else {
            options = new GfpVideoAdOptions();
        }
        if (adSource.isLiveContent()) {
            options.setLive(true);
        }
        if (adSource.isNonSkippableAd()) {
            options.setNonSkippableAd(true);
        }
        return options;
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * Created lazily once and reused; destroy() empties it but keeps the instance.
     */
    @VisibleForTesting
    public void ensureAdContainer(@NonNull Context context) {
        if (adContainerView == null) {
            adContainerView = new FrameLayout(context);
        }
    }

    /**
     * Passing the current layout does nothing. A new non-null layout marks settings stale, so the
     * next poll moves every session's ad manager to it; null is stored without a refresh.
     */
    public void setParentLayout(FrameLayout parentLayout) {
        if (this.parentLayout == parentLayout) {
            return;
        }
        this.parentLayout = parentLayout;
        if (parentLayout != null) {
            upToDate = false;
        }
    }

    public void ready(
            @NonNull final Context context,
            @NonNull VideoScheduleResponse scheduleResponse,
            @NonNull AdParam adParam,
            @NonNull FrameLayout parentLayout,
            @NonNull VideoAdScheduleParam videoAdScheduleParam
    ) {
        // No pre-fetched ad response, so each session makes its own ad request.
        ready(context, scheduleResponse, adParam, parentLayout, videoAdScheduleParam, null);
    }

    public void ready(
            @NonNull final Context context,
            @NonNull VideoScheduleResponse scheduleResponse,
            @NonNull AdParam adParam,
            @NonNull FrameLayout parentLayout,
            @NonNull VideoAdScheduleParam videoAdScheduleParam,
            @Nullable AdCallResponse adLoadParam
    ) {
        // createAdBreakSessions() reads these fields, so they must be assigned before it runs; the
        // sessions also take whatever videoAdOptions is set at this moment.
        this.parentLayout = parentLayout;
        this.durationSec = videoAdScheduleParam.getDuration();
        this.adBreakSessions = createAdBreakSessions(
                context,
                scheduleResponse,
                adParam,
                videoAdScheduleParam.getAdNoticeDurationSec(),
                adLoadParam
        );
    }

    /**
     * Produces one session per ad source, in response order, so a break with three sources yields
     * three sessions that share one break id. Breaks without sources add nothing, and a schedule
     * with no breaks gives an empty list.
     */
    @VisibleForTesting
    public List<AdBreakSession> createAdBreakSessions(
            @NonNull final Context context,
            @NonNull final VideoScheduleResponse scheduleResponse,
            @NonNull final AdParam adParam,
            final long noticeDurationSec,
            @Nullable AdCallResponse adLoadParam
    ) {
        List<AdBreakSession> adBreakSessions = new ArrayList<>();
        List<VideoScheduleResponse.AdBreak> adBreaks = scheduleResponse.getAdBreaks();
        for (VideoScheduleResponse.AdBreak adBreak : adBreaks) {
            if (CollectionUtils.isNotEmpty(adBreak.getAdSources())) {
                for (VideoScheduleResponse.AdSource adSource : adBreak.getAdSources()) {
                    adBreakSessions.add(
                            new AdBreakSessionBuilder(adBreak)
                                    .setAdSource(adSource)
                                    .setContext(context)
                                    .setDurationSec(durationSec)
                                    .setNoticeDurationSec(noticeDurationSec)
                                    .setScheduleResponse(scheduleResponse)
                                    .setAdParam(adParam)
                                    .setVideoPlayer(videoPlayer)
                                    .setAdContainer(parentLayout)
                                    .setAdOptions(videoAdOptions)
                                    .setAdLoadParam(adLoadParam)
                                    .build()
                    );
                }
            }
        }
        return adBreakSessions;
    }

    public void showAdContainer() {
        containerHidden = false;
        if (adContainerView != null) {
            adContainerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is kept even when no container exists yet, so automatic re-showing in
     * updateStatus() stays suppressed until showAdContainer() is called.
     */
    public void hideAdContainer() {
        containerHidden = true;
        if (adContainerView != null) {
            adContainerView.setVisibility(View.GONE);
        }
    }


    /**
     * Applies to the current ad at once; the stale mark makes the next poll apply the same state
     * to every other session.
     */
    public void showOverlay() {
        overlayHidden = false;
        upToDate = false;
        if (currentAdManager != null) {
            currentAdManager.showOverlayUi();
        }
    }

    public void hideOverlay() {
        overlayHidden = true;
        upToDate = false;
        if (currentAdManager != null) {
            currentAdManager.hideOverlayUi();
        }
    }

    /**
     * The new container reaches the held remind-text view on the next poll, or when the non-linear
     * ad starts.
     */
    public void setRemindTextContainer(@NonNull FrameLayout container) {
        this.remindTextContainer = container;
        this.upToDate = false;
    }

    public void setRemindTextAttributes(@NonNull RemindTextAdViewAttributes remindTextAdViewAttributes) {
        this.remindTextAttributes = remindTextAdViewAttributes;
        this.upToDate = false;
    }


    /**
     * Pushed to existing sessions at once. The stale mark makes the next poll push it again
     * together with container and overlay state, and createAdBreakSessions() passes it to sessions
     * built later.
     */
    public void setVideoAdOptions(@NonNull GfpVideoAdOptions options) {
        this.videoAdOptions = options;
        if (CollectionUtils.isNotEmpty(adBreakSessions)) {
            for (AdBreakSession session : adBreakSessions) {
                session.adManager.setVideoAdOptions(buildSessionOptions(session.adSource, options));
            }
        }
        upToDate = false;
    }

    public void setQoeListener(GfpVideoAdQoeListener qoeListener) {
        this.qoeListener = qoeListener;
    }

    /**
     * Does nothing while settings are current or there are no sessions, and with no sessions the
     * stale mark stays set. Each session gets the parent layout, fresh per-source options and the
     * overlay state. The held remind-text view, if any, then gets the latest container and
     * attributes.
     */
    public void refreshAdBreaks() {
        if (!upToDate && !CollectionUtils.isEmpty(adBreakSessions)) {
            for (AdBreakSession session : adBreakSessions) {
                session.adManager.setAdContainer(parentLayout);
                session.adManager.setVideoAdOptions(buildSessionOptions(session.adSource, videoAdOptions));
                if (overlayHidden) {
                    session.adManager.hideOverlayUi();
                } else {
                    session.adManager.showOverlayUi();
                }
            }
            if (nonLinearAdInfo != null && nonLinearAdInfo.getView() instanceof BaseRemindTextAdView) {
                BaseRemindTextAdView remindTextAdView = (BaseRemindTextAdView) nonLinearAdInfo.getView();
                remindTextAdView.setOuterRemindTextAdViewContainer(remindTextContainer);
                remindTextAdView.setRemindTextAdViewAttributes(remindTextAttributes);
            }
            upToDate = true;
        }
    }

    /**
     * After completion the time is pinned to the content end, for example 90 s gives 90000 ms.
     * While an ad holds the content, the saved resume position is used instead of the player's ad
     * position. A saved value of -1 counts as unset; 0 is the content's start.
     */
    @VisibleForTesting
    public long getPlaybackTime() {
        return contentCompleted ?
                durationSec * 1000 :
                contentResumePosition >= 0 ?
                        contentResumePosition :
                        videoPlayer.getCurrentPosition();
    }

    /**
     * While paused the poll skips fetching and starting, but it still checks whether the schedule
     * is complete.
     */
    public void pauseAds() {
        NasLogger.i(TAG, "pause");
        paused = true;
        if (currentAdManager != null) {
            currentAdManager.pause();
        } else {
            NasLogger.v(TAG, "pause - currentVideoAdManager is null");
        }
    }

    public void resumeAds() {
        NasLogger.i(TAG, "resume");
        paused = false;
        if (currentAdManager != null) {
            currentAdManager.resume();
        }
    }

    public void skipAd() {
        NasLogger.i(TAG, "skip");
        if (currentAdManager != null) {
            currentAdManager.skip();
        }
    }

    public void forceSkipAd() {
        NasLogger.i(TAG, "forceSkip");
        if (currentAdManager != null) {
            currentAdManager.forceSkip();
        }
    }

    public void clickVideoAd() {
        NasLogger.i(TAG, "clickVideoAd");
        if (currentAdManager != null) {
            currentAdManager.clickVideoAd();
        }
    }

    public void destroy() {
        NasLogger.i(TAG, "destroy");
        // Marked current so nothing is reapplied after teardown.
        upToDate = true;
        paused = false;
        startingAd = false;
        contentCompleted = false;
        overlayHidden = false;
        containerHidden = false;
        nonLinearAdInfo = null;
        if (adBreakSessions != null) {
            for (AdBreakSession adBreakSession : adBreakSessions) {
                // Each release is wrapped, so one failing session does not stop the others from
                // being released.
                try {
                    adBreakSession.release();
                } catch (Exception exception) {
                }
            }
            adBreakSessions.clear();
        }
        currentAdManager = null;
        qoeListener = null;
        remindTextAttributes = null;
        if (repeatableAction != null) {
            repeatableAction.stop();
        }
        // Cancels pending polls as well as any fetchAd posted with a source delay.
        handler.removeCallbacksAndMessages(null);
        if (videoPlayer != null) {
            videoPlayer.removePlayerCallback(playerCallback);
        }
        if (adContainerView != null) {
            adContainerView.removeAllViews();
        }
        if (parentLayout != null) {
            parentLayout.removeView(adContainerView);
        }
        if (remindTextContainer != null) {
            remindTextContainer.removeAllViews();
            remindTextContainer = null;
        }
    }

    /**
     * Let's start scheduling as a polling
     */
    public void startScheduling() {
        // The poll is created only once, and later calls reuse it. It fires at once (delay 0) and
        // then every 250 ms. An exception from one poll is logged instead of escaping the handler
        // callback.
        if (repeatableAction == null) {
            repeatableAction = new RepeatableAction(
                    handler,
                    0,
                    POLL_INTERVAL_MILLIS,
                    () -> {
                        try {
                            updateAdBreaks();
                        } catch (Exception e) {
                            NasLogger.e(TAG, e.getMessage());
                        }
                    }
            );
            repeatableAction.start();
        }
        // Sessions exist only after ready(); the poll started above keeps running even when this
        // returns.
        if (adBreakSessions == null) {
            NasLogger.w(TAG, "No AdBreak sessions.");
            return;
        }
        // Without a pre-roll nothing has to play before the content, so content resume is
        // requested now and no resume position is kept.
        if (CollectionUtils.isEmpty(new FilterableList<>(adBreakSessions)
                .filter(session -> LinearAdType.PRE_ROLL == session.linearAdType)
                .getItems()
        )) {
            NasLogger.v(TAG, "No PreRoll AdBreak.");
            scheduleManager.contentResumeRequest();
            contentResumePosition = -1;
        }
    }

    /**
     * Updates the ad break schedule based on the current playback time.
     */
    @VisibleForTesting
    public void updateAdBreaks() {
        // A session whose ad is being started holds the poll here until it finishes or errors.
        if (!startingAd && !paused) {
            refreshAdBreaks();
            for (AdBreakSession session : new FilterableList<>(adBreakSessions).getItems()) {
                // A session enters FETCHING as soon as its window opens, before any delayed fetch
                // runs, so later polls inside the same window do not fetch it again.
                if (session.isWithinStartWindow(getPlaybackTime())
                        && session.isIdle()) {
                    session.updateStatus(AdBreakStatus.FETCHING);
                    // A positive source delay posts the fetch on the main handler.
                    if (session.adSource.getDelayMills() > 0) {
                        handler.postDelayed(session::fetchAd, session.adSource.getDelayMills());
                    } else {
                        session.fetchAd();
                    }
                }
                // Checked again for each session because startAd() earlier in this pass sets
                // startingAd, which keeps later sessions from starting in the same poll.
                if (!startingAd && !paused) {
                    // Identity comparison picks the session whose ad manager reports the held
                    // non-linear info. When both are null, isNonLinearAdDue() is false and the
                    // linear start is tried instead.
                    if (nonLinearAdInfo == session.adManager.getNonLinearAdInfo()
                            && isNonLinearAdDue(getPlaybackTime())) {
                        session.startNonLinearAd();
                    } else if (session.isReadyToStart(getPlaybackTime())
                            && isPrecedingLoaded(session)) {
                        // A sequenced source reaches this only after the sequence 0 source of its
                        // break has loaded.
                        session.startAd();
                    }
                }
            }
        }
        // Before content completes every session counts; afterwards only post-roll sessions do.
        // When none of them is unfinished and no ad is starting, polling stops and completion is
        // reported, so an empty session list reports completion on the first poll.
        if (!startingAd && CollectionUtils.isEmpty(new FilterableList<>(adBreakSessions)
                .filter(session -> !contentCompleted || LinearAdType.POST_ROLL == session.linearAdType)
                .filter(session -> !session.isFinished())
                .getItems()
        )) {
            NasLogger.v(TAG, "No more AdBreak to process.");
            if (repeatableAction != null) {
                repeatableAction.stop();
            }
            scheduleManager.adScheduleCompleted();
        }
    }

    /**
     * Sources with sequence 0 or less never wait. A later sequence waits for the sequence 0
     * session of the same break to reach LOADED or any later status, ERROR and COMPLETED included.
     * If the break has no such session, it does not wait.
     */
    @VisibleForTesting
    public boolean isPrecedingLoaded(AdBreakSession session) {
        if (session.adSource.getSequence() <= 0) {
            return true;
        }
        for (AdBreakSession s : adBreakSessions) {
            if (session.breakId.equals(s.breakId) && s.adSource.getSequence() == 0) {
                return s.status.getValue() >= AdBreakStatus.LOADED.getValue();
            }
        }
        return true;
    }

    /**
     * Due from the info's offset until PLAYBACK_END_MARGIN_MILLIS before the end, and only until
     * started. Example: 120 s content with offset 30000 is due for 30000 <= t < 115000; with
     * durationSec 0 there is no upper bound.
     */
    @VisibleForTesting
    public boolean isNonLinearAdDue(long currentTime) {
        boolean due = nonLinearAdInfo != null && currentTime >= nonLinearAdInfo.getOffsetMillis();
        if (durationSec > 0) {
            due = due && (currentTime < (durationSec * 1000) - PLAYBACK_END_MARGIN_MILLIS);
        }
        return due && !nonLinearAdInfo.isStarted();
    }

    /**
     * Tracks one ad source of one ad break: its timing in milliseconds, its own ad manager, and a
     * status that only climbs through AdBreakStatus. Sessions of the same break share breakId and
     * are grouped by it for the notice, settle and sequence checks.
     */
    public class AdBreakSession implements Comparable<AdBreakSession> {
        public String breakId;
        public LinearAdType linearAdType;
        public long durationSec;
        public long timeOffsetMillis;
        public long preFetchMillis;
        public long noticeDurationMillis;
        public VideoScheduleResponse.AdSource adSource;
        public GfpVideoAdManager adManager;
        @Nullable
        public AdCallResponse adLoadParam;
        public AdBreakStatus status = AdBreakStatus.IDLE;
        public int sortOrder;

        private AdBreakSession(AdBreakSessionBuilder builder) {
            this.breakId = builder.adBreak.getId();
            this.linearAdType = builder.adBreak.getLinearAdType();
            this.durationSec = builder.durationSec;
            // The offset is derived from the break for this content duration, so sessions must be
            // built after durationSec is known.
            this.timeOffsetMillis = builder.adBreak.getTimeOffsetMillis(durationSec);
            this.preFetchMillis = builder.adBreak.getPreFetchMillis();
            this.adSource = builder.adSource;
            // For example, a 3 s notice gives 3000 ms.
            this.noticeDurationMillis = builder.noticeDurationSec * 1000;
            this.adLoadParam = builder.adLoadParam;
            // Per-source ad request built from the caller's base param with the break's ad unit,
            // the schedule and request ids, the content length and the start delay.
            final AdParam.Builder adParamBuilder = builder.adParam.buildUpon()
                    .setAdUnitId(builder.adBreak.getAdUnitId())
                    .setVsi(builder.scheduleResponse.getVideoAdScheduleId())
                    .setVri(builder.scheduleResponse.getRequestId())
                    .setVcl(durationSec)
                    .setVsd(builder.adBreak.getStartDelay())
                    .setVrr(adSource.getWithRemindAd());

            // A negative sequence leaves the sequence off the request.
            if (adSource.getSequence() >= 0) {
                adParamBuilder.setSequence(adSource.getSequence());
            }
            AdParam adParam = adParamBuilder.build();
            adManager = new GfpVideoAdManager(
                    builder.context,
                    adParam,
                    builder.videoPlayer,
                    builder.adContainer,
                    linearAdType,
                    timeOffsetMillis
            );
            adManager.setVideoAdOptions(buildSessionOptions(adSource, builder.adOptions));
            parseSortOrder();
        }

        /**
         * Also clears the manager-wide nonLinearAdInfo, not only state of this session.
         */
        @VisibleForTesting
        public void release() {
            adManager.destroy();
            nonLinearAdInfo = null;
        }

        /**
         * Inclusive at both ends; offset 60000 with prefetch 5000 gives 55000 to 60000. Once past
         * the offset the window is closed, so a session still IDLE after that is never fetched.
         */
        @VisibleForTesting
        public boolean isWithinStartWindow(long currentTime) {
            return currentTime >= timeOffsetMillis - preFetchMillis
                    && currentTime <= timeOffsetMillis;
        }

        @VisibleForTesting
        public boolean isIdle() {
            return status == AdBreakStatus.IDLE;
        }

        /**
         * Requires exactly LOADED, so a session further along is not started again. Mid-rolls
         * start from the offset minus the notice lead until 10 s after it; offset 60000 with a
         * 3000 ms notice gives 57000 to 70000. Post-rolls wait for content completion; pre-rolls
         * and any other type start once loaded.
         */
        @VisibleForTesting
        public boolean isReadyToStart(long currentTime) {
            if (status != AdBreakStatus.LOADED) {
                return false;
            }
            if (linearAdType == LinearAdType.MID_ROLL) {
                return currentTime >= timeOffsetMillis - getNoticeDelayMillis()
                        && currentTime <= timeOffsetMillis + MID_ROLL_TOLERANCE_MILLIS;
            } else if (linearAdType == LinearAdType.POST_ROLL) {
                return contentCompleted;
            } else {
                return true;
            }
        }

        /**
         * Only the first mid-roll to start in a break gets the notice lead. Once any session of
         * the break, this one included, reaches READY_TO_START or later (finished ones count), the
         * lead is 0.
         */
        @VisibleForTesting
        public long getNoticeDelayMillis() {
            return linearAdType == LinearAdType.MID_ROLL
                    && status != AdBreakStatus.READY_TO_START
                    && !hasSessionsReadyToStart()
                    ? noticeDurationMillis
                    : 0;
        }

        @VisibleForTesting
        public boolean hasSessionsReadyToStart() {
            return CollectionUtils.isNotEmpty(getIdsWithStatusAtLeast(AdBreakStatus.READY_TO_START));
        }

        /**
         * True when every session with this break id, this one included, is ERROR or COMPLETED,
         * since those are the only flags not below ERROR.
         */
        @VisibleForTesting
        public boolean isAllPrecedingSettled() {
            return CollectionUtils.isEmpty(new FilterableList<>(adBreakSessions)
                    .filter(session -> breakId.equals(session.breakId))
                    .filter(session -> AdBreakStatus.toFlag(session.status) < AdBreakStatus.toFlag(AdBreakStatus.ERROR))
                    .getItems());
        }

        @VisibleForTesting
        public boolean isFinished() {
            return status == AdBreakStatus.COMPLETED || status == AdBreakStatus.ERROR;
        }

        /**
         * Merges through cumulate, so a lower status is ignored, and a repeat returns early with
         * no side effects. Any session finishing clears the starting state. Once the whole break
         * is settled, the ad container is re-shown unless the caller hid it, and content resume is
         * requested except after post-rolls.
         */
        @VisibleForTesting
        public void updateStatus(AdBreakStatus status) {
            AdBreakStatus newStatus = this.status.cumulate(status);
            if (newStatus == this.status) {
                return;
            }
            this.status = newStatus;
            if (isFinished()) {
                currentAdManager = null;
                startingAd = false;
            }
            if (isAllPrecedingSettled()) {
                if (adContainerView != null && !containerHidden && adContainerView.getVisibility() == View.GONE) {
                    adContainerView.setVisibility(View.VISIBLE);
                }
                if (linearAdType != LinearAdType.POST_ROLL) {
                    scheduleManager.contentResumeRequest();
                    contentResumePosition = -1;
                }
            }
        }

        /**
         * Listeners are set before loadAd() so they are in place for its callbacks. A refused
         * start ends the session as COMPLETED. An accepted start marks REQUESTED_TO_START; if no
         * position is saved yet, it records the content position and asks the schedule manager to
         * pause content, so later ads of the same pause keep that first position.
         */
        @VisibleForTesting
        public void fetchAd() {
            // A no-op when the poll has already set FETCHING.
            updateStatus(AdBreakStatus.FETCHING);
            adManager.setAdListener(createAdListener());
            adManager.setQoeListener(qoeListener);
            adManager.setOnStartListener(startReady -> {
                if (!startReady) {
                    updateStatus(AdBreakStatus.COMPLETED);
                } else {
                    updateStatus(AdBreakStatus.REQUESTED_TO_START);
                    if (contentResumePosition < 0 && getRequestedToStartCount() > 0) {
                        contentResumePosition = getPlaybackTime();
                        scheduleManager.contentPauseRequest();
                    }
                }
            });
            adManager.setGfpVideoProperties(scheduleManager.getGfpVideoProperties());
            // A pre-fetched response given to ready() is loaded instead of making a new request.
            if (adLoadParam != null) {
                adManager.loadAd(adLoadParam);
            } else {
                adManager.loadAd();
            }
        }

        @VisibleForTesting
        public int getRequestedToStartCount() {
            return getIdsWithStatusAtLeast(AdBreakStatus.REQUESTED_TO_START).size();
        }

        /**
         * Compares by flag value, and each status is a higher bit than the one before. For
         * example, at least READY_TO_START matches READY_TO_START, REQUESTED_TO_START, STARTED,
         * ERROR and COMPLETED.
         */
        @VisibleForTesting
        public List<String> getIdsWithStatusAtLeast(AdBreakStatus status) {
            return new FilterableList<>(adBreakSessions)
                    .filter(session -> breakId.equals(session.breakId))
                    .filter(session -> AdBreakStatus.toFlag(session.status) >= AdBreakStatus.toFlag(status))
                    .transform(session -> session.adSource.getId());
        }

        /**
         * startingAd and currentAdManager are set first so the poll holds and user controls reach
         * this ad. The notice lead is computed before READY_TO_START is recorded, since that
         * status would make it 0. Any exception reports a playback error on the ad manager and
         * ends the session in ERROR, which releases the hold.
         */
        @VisibleForTesting
        public void startAd() {
            startingAd = true;
            currentAdManager = adManager;
            try {
                adManager.setNoticeDurationMillis(getNoticeDelayMillis());
                scheduleManager.adStartReady(adManager);
                updateStatus(AdBreakStatus.READY_TO_START);
            } catch (Exception e) {
                adManager.adError(GfpError.invoke(GfpErrorType.VIDEO_PLAYBACK_ERROR, "GFP_INTERNAL_ERROR", e.getMessage()));
                updateStatus(AdBreakStatus.ERROR);
            }
        }

        /**
         * Removing before adding keeps the lazily created container attached to the parent once,
         * as its last child. Nothing happens while the info has no view. Marking it started stops
         * isNonLinearAdDue() from firing again.
         */
        @VisibleForTesting
        public void startNonLinearAd() {
            final GfpNonLinearAdView nonLinearAdView = nonLinearAdInfo.getView();
            if (nonLinearAdView != null) {
                ensureAdContainer(adManager.getContext());
                parentLayout.removeView(adContainerView);
                parentLayout.addView(adContainerView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER_VERTICAL));
                nonLinearAdView.setAdContainer(adContainerView);
                if (nonLinearAdView instanceof BaseRemindTextAdView) {
                    BaseRemindTextAdView remindTextAdView = (BaseRemindTextAdView) nonLinearAdView;
                    remindTextAdView.setOuterRemindTextAdViewContainer(remindTextContainer);
                    remindTextAdView.setRemindTextAdViewAttributes(remindTextAttributes);
                }
                nonLinearAdInfo.setStarted(true);
                scheduleManager.adNonLinearStartReady(adManager);
            }
        }

        /**
         * Accepts only ads with non-linear info whose API framework type is known and is not
         * ICON_OVERLAY; an unknown type is logged and skipped.
         */
        @VisibleForTesting
        public boolean isValidNonLinearAd(@NonNull GfpVideoAd videoAd) {
            NonLinearAdInfo nonLinearAdInfo = videoAd.getNonLinearAdInfo();
            if (nonLinearAdInfo != null) {
                VastApiFrameworkType vastApiFrameworkType = nonLinearAdInfo.getApiFrameworkType();
                if (vastApiFrameworkType == null) {
                    NasLogger.w(getLogTag(), "Loaded nonLinearAd is not supported. Skip this loaded info.");
                    return false;
                } else {
                    return vastApiFrameworkType != VastApiFrameworkType.ICON_OVERLAY;
                }
            }
            return false;
        }

        /**
         * Ascending by sortOrder; see parseSortOrder() for its values.
         */
        @Override
        public int compareTo(AdBreakSession adBreakSession) {
            return this.sortOrder - adBreakSession.sortOrder;
        }

        /**
         * Identity is the ad source id, so two sessions for the same source id are equal and hash
         * alike.
         */
        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            } else if (!(object instanceof AdBreakSession)) {
                return false;
            }
            AdBreakSession adBreakSession = (AdBreakSession) object;
            return this.adSource.getId().equals(adBreakSession.adSource.getId());
        }

        @Override
        public int hashCode() {
            return this.adSource.getId().hashCode();
        }

        /**
         * Keeps the digits and dots of the source id and parses them, then adds 100, 200 or 300 by
         * break type. Example: id "src12" in a mid-roll gives 12 + 200 = 212. An id with no
         * digits, or with a dot, fails to parse and leaves the base at its current value, which is
         * 0 for a new session.
         */
        public final void parseSortOrder() {
            try {
                sortOrder = Integer.parseInt(adSource.getId().replaceAll("[^\\d.]", ""));
            } catch (Exception e) {
                // ignore
            }
            switch (linearAdType) {
                case PRE_ROLL:
                    sortOrder += 100;
                    break;
                case MID_ROLL:
                    sortOrder += 200;
                    break;
                case POST_ROLL:
                    sortOrder += 300;
                    break;
                default:
                    break;
            }
        }


        /**
         * Each callback informs the schedule manager before updating this session's status.
         */
        public final VideoAdListener createAdListener() {
            return new VideoAdListener() {
                @Override
                public void onAdLoaded(@NonNull GfpVideoAd videoAd) {
                    scheduleManager.adLoaded(videoAd);
                    updateStatus(AdBreakStatus.LOADED);
                    // A newly loaded non-linear ad replaces a held one that has not started, and
                    // the old one's view is cleared first. Once the held one has started, later
                    // ones are ignored.
                    if (isValidNonLinearAd(videoAd)) {
                        if (nonLinearAdInfo != null && !nonLinearAdInfo.isStarted()) {
                            nonLinearAdInfo.setView(null);
                        }
                        if (nonLinearAdInfo != null && nonLinearAdInfo.isStarted()) {
                            NasLogger.w(getLogTag(), "NonLinearAd was started already. Skip this loaded info.");
                        } else {
                            nonLinearAdInfo = videoAd.getNonLinearAdInfo();
                        }
                    }
                }

                @Override
                public void onAdStarted(@NonNull GfpVideoAd videoAd) {
                    // Marks an ad as playing so player completion is not taken for content
                    // completion.
                    adPlaying.set(true);
                    scheduleManager.adStarted(videoAd);
                    updateStatus(AdBreakStatus.STARTED);
                }

                @Override
                public void onAdClicked(@NonNull GfpVideoAd videoAd) {
                    scheduleManager.adClicked(videoAd);
                }

                @Override
                public void onAdCompleted(@NonNull GfpVideoAd videoAd) {
                    adPlaying.set(false);
                    scheduleManager.adCompleted(videoAd);
                    updateStatus(AdBreakStatus.COMPLETED);
                }

                @Override
                public void onError(@NonNull GfpVideoAd videoAd, @NonNull GfpError gfpError) {
                    adPlaying.set(false);
                    scheduleManager.adError(videoAd, gfpError);
                    updateStatus(AdBreakStatus.ERROR);
                }
            };
        }
    }

    /**
     * Collects the inputs of one session. The constructor reads every field, so any setter left
     * uncalled passes null or 0.
     */
    public class AdBreakSessionBuilder {

        public final VideoScheduleResponse.AdBreak adBreak;
        public VideoScheduleResponse.AdSource adSource;
        public Context context;
        public long durationSec;
        public long noticeDurationSec;
        public VideoScheduleResponse scheduleResponse;
        public AdParam adParam;
        public AdVideoPlayer videoPlayer;
        public FrameLayout adContainer;
        public GfpVideoAdOptions adOptions;
        @Nullable
        public AdCallResponse adLoadParam;

        public AdBreakSessionBuilder(VideoScheduleResponse.AdBreak adBreak) {
            this.adBreak = adBreak;
        }

        public AdBreakSessionBuilder setAdSource(VideoScheduleResponse.AdSource adSource) {
            this.adSource = adSource;
            return this;
        }

        public AdBreakSessionBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public AdBreakSessionBuilder setDurationSec(long durationSec) {
            this.durationSec = durationSec;
            return this;
        }

        public AdBreakSessionBuilder setNoticeDurationSec(long noticeDurationSec) {
            this.noticeDurationSec = noticeDurationSec;
            return this;
        }

        public AdBreakSessionBuilder setScheduleResponse(VideoScheduleResponse scheduleResponse) {
            this.scheduleResponse = scheduleResponse;
            return this;
        }

        public AdBreakSessionBuilder setAdParam(AdParam adParam) {
            this.adParam = adParam;
            return this;
        }

        public AdBreakSessionBuilder setVideoPlayer(AdVideoPlayer videoPlayer) {
            this.videoPlayer = videoPlayer;
            return this;
        }

        public AdBreakSessionBuilder setAdContainer(FrameLayout adContainer) {
            this.adContainer = adContainer;
            return this;
        }

        public AdBreakSessionBuilder setAdOptions(GfpVideoAdOptions adOptions) {
            this.adOptions = adOptions;
            return this;
        }

        public AdBreakSessionBuilder setAdLoadParam(@Nullable AdCallResponse adLoadParam) {
            this.adLoadParam = adLoadParam;
            return this;
        }

        public AdBreakSession build() {
            return new AdBreakSession(this);
        }
    }

    /**
     * One bit per status in lifecycle order, so comparing values compares progress.
     */
    @VisibleForTesting
    public enum AdBreakStatus {
        IDLE(1 << 0),
        FETCHING(1 << 1),
        LOADED(1 << 2),
        READY_TO_START(1 << 3),
        REQUESTED_TO_START(1 << 4),
        STARTED(1 << 5),
        ERROR(1 << 6),
        COMPLETED(1 << 7);

        public final int value;

        AdBreakStatus(int value) {
            this.value = value;
        }

        public static AdBreakStatus[] getAllStatuses() {
            return new AdBreakStatus[]{IDLE, FETCHING, LOADED, READY_TO_START, REQUESTED_TO_START, STARTED, ERROR, COMPLETED};
        }

        public static int toFlag(AdBreakStatus status) {
            return status.value;
        }

        public int getValue() {
            return value;
        }

        public AdBreakStatus cumulate(AdBreakStatus status) {
            return cumulate(toFlag(status));
        }

        /**
         * The highest set bit of the OR wins, so the result is the later of the two statuses.
         * Example: LOADED (4) with FETCHING (2) gives 6, which is LOADED; ERROR (64) with
         * COMPLETED (128) gives COMPLETED.
         */
        public AdBreakStatus cumulate(int flagSet) {
            int flags = this.value | flagSet;
            if (flags >= COMPLETED.value) {
                return COMPLETED;
            } else if (flags >= ERROR.value) {
                return ERROR;
            } else if (flags >= STARTED.value) {
                return STARTED;
            } else if (flags >= REQUESTED_TO_START.value) {
                return REQUESTED_TO_START;
            } else if (flags >= READY_TO_START.value) {
                return READY_TO_START;
            } else if (flags >= LOADED.value) {
                return LOADED;
            } else if (flags >= FETCHING.value) {
                return FETCHING;
            } else {
                return IDLE;
            }
        }
    }

}
