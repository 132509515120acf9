/*
 * Robolectric tests of GfpVideoAdScheduleManager with the app's ContentPlayer. The schedule
 * listener plays the app's part: on a pause request it keeps the content position and pauses, and
 * on a resume request it sets the content path again, seeks and plays. Ad callbacks come from
 * RecordingAdListener, which starts each ad on "startReady". Tests load a schedule by id, from a
 * generated pre-roll schedule or from an ad call response. They then drive playback with playBreak
 * and advancePlayback and compare the full event list and the server's requests.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.widget.FrameLayout
import com.naver.gfpsdk.internal.AdCallResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class GfpVideoAdScheduleManagerTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val player = ContentPlayer(activity)
    private val container = FrameLayout(activity).also { activity.setContentView(it) }
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Written on a pause request and read on the resume request, so the content continues from
     * where the break began.
     */
    private var contentPosition = 0L

    /** The app: pauses its content for the ads, then plays it on from where it was. */
    private val scheduleListener = object : VideoAdScheduleListener {
        override fun onScheduleLoaded(response: VideoScheduleResponse) = events.add("schedule").let {}
        override fun onContentPauseRequest() {
            // Clamped at 0, so a negative player position never becomes a seek target.
            contentPosition = player.currentPosition.coerceAtLeast(0)
            // Logged in whole seconds; 20 400 ms becomes "content-pause@20".
            events += "content-pause@${contentPosition / 1000}"
            player.pause()
        }

        override fun onContentResumeRequest() {
            events += "content-resume@${contentPosition / 1000}"
            // The ad has replaced the player's source, so the content path is set again before
            // seeking to the kept position and playing.
            player.setVideoPath(CONTENT)
            player.seekTo(contentPosition)
            player.play()
        }

        override fun onScheduleCompleted() = events.add("schedule-completed").let {}
        override fun onError(error: GfpError) = events.add("schedule-error:${error.errorSubCode}").let {}
    }

    private fun manager(scheduleId: String) = GfpVideoAdScheduleManager(
        activity, VideoAdScheduleParam.Builder(scheduleId).setDuration(60).build(),
        AdParam.Builder().build(), player, container,
    ).apply {
        setAdScheduleListener(scheduleListener)
        setAdListener(RecordingAdListener(events))
    }

    /** Waits for the break's ad to load, then plays it to its end. */
    private fun playBreak(ads: Int) {
        // The count is cumulative, so the second break waits for a second "loaded"; 11 s then
        // plays the ad to its end.
        assertTrue("$events", idleMainLooperUntil { events.count { it == "loaded" } == ads })
        advancePlayback(11_000)
    }

    @Test
    fun preRollAndMidRollPauseAndResumeTheContent() {
        initializeSdk(activity)
        manager("video-pre-mid").load()
        playBreak(1)
        advancePlayback(15_500) // the content reaches the mid-roll's prefetch window (15 s to 20 s)
        // By now the player was given the ad's media, then the content again after the pre-roll.
        assertEquals(listOf("${serverRule.server.baseUrl}media/vast.mp4", CONTENT), player.paths)
        playBreak(2)
        advancePlayback(5_500) // the mid-roll starts once the content is at 20 s

        val oneAd = listOf("loaded", "startReady", "started", "completed")
        // Each break gives loaded, startReady, the content pause, started, completed and the
        // content resume, first at 0 s and then at 20 s.
        assertEquals(listOf("schedule") + oneAd.take(2) + "content-pause@0" + oneAd.drop(2) + "content-resume@0" +
            oneAd.take(2) + "content-pause@20" + oneAd.drop(2) + "content-resume@20" + "schedule-completed", events)
        assertEquals("video-pre-mid", serverRule.server.requestsTo("vas").single().query["vsi"])
        // One ad request for each break, in order, with the ad unit in the "u" query parameter.
        assertEquals(listOf("video-nda", "video-nda-wrapper"), serverRule.server.requestsTo("gfp/v1").map { it.query["u"] })
        serverRule.server.awaitTrackers("track/vast-complete", "track/wrapper-impression", "track/tag-complete")
    }

    @Test
    fun offlinePreRollScheduleAndInjectedAdCallResponsePlayTheSameWay() {
        initializeSdk(activity)
        val manager = manager("unused")
        // live content: the ad plays on the SDK's own player, the app's player keeps the content
        manager.loadWithAdSchedule(VideoScheduleResponse.generatePreRollVideoSchedule("video-nda", 1, true))
        advancePlayback(1_000) // the generated source's delay
        playBreak(1)
        advancePlayback(500)
        // The app's player only ever had the content path set, which shows the ad used another
        // player.
        assertEquals(listOf(CONTENT), player.paths)
        player.setVideoPath(CONTENT) // the app's next content, from its start
        // The second break comes from a parsed ad call response naming the ad unit, without a
        // schedule request.
        manager.loadWithAdCallResponse(AdCallResponse.createFromJSONObject(JSONObject("""{"adUnit":"video-nda"}"""))!!)
        playBreak(2)
        advancePlayback(500)

        val preRoll = listOf("schedule", "loaded", "startReady", "content-pause@0", "started", "completed",
            "content-resume@0", "schedule-completed")
        // Both ways give the same pre-roll sequence, with no content path set on resume and no
        // "vas" request.
        assertEquals(preRoll + preRoll, events)
        assertEquals(0, serverRule.server.requestsTo("vas").size)
    }

    @Test
    fun scheduleErrorsReachOnError() {
        initializeSdk(activity)
        manager("no-such-schedule").load()
        assertTrue(idleMainLooperUntil { events.isNotEmpty() })
        // A blank schedule id fails at once, before any request is sent.
        manager(" ").load()

        // An unknown id gets an empty schedule from the server; a blank one is reported as a
        // missing parameter.
        assertEquals(listOf("schedule-error:GFP_AD_SCHEDULE_EMPTY", "schedule-error:GFP_MISSING_PARAM"), events)
        // Only the unknown id made a schedule request, and neither case requested an ad.
        assertEquals(1, serverRule.server.requestsTo("vas").size)
        assertEquals(0, serverRule.server.requestsTo("gfp/v1").size)
    }

    private companion object {
        const val CONTENT = "content.mp4"
    }
}
