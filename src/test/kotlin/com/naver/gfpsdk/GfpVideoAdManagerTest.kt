/*
 * Robolectric tests of GfpVideoAdManager playing an in-house video ad on the app's player. They
 * also hold helpers that the schedule tests use. load() initializes the SDK, creates the manager
 * with RecordingAdListener and RecordingQoeListener, loads, waits for "loaded" and calls start.
 * advancePlayback then moves the main looper's clock, on which the player advances. Each test
 * checks the order of recorded events, the player's video paths and, through awaitTrackers, the
 * tracking requests the server received.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import com.naver.ads.video.player.PlaybackState
import com.naver.ads.video.player.VideoPlayer
import com.naver.gfpsdk.mediation.AdVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AdServerStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class GfpVideoAdManagerTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val player = ContentPlayer(activity)
    private val container = FrameLayout(activity).also { activity.setContentView(it) }
    /**
     * One list takes both listeners' events, so their interleaving is part of what the tests
     * check.
     */
    private val events = CopyOnWriteArrayList<String>()

    private fun load(adUnitId: String): GfpVideoAdManager {
        initializeSdk(activity)
        return GfpVideoAdManager(activity, AdParam.Builder().setAdUnitId(adUnitId).build(), player, container).apply {
            setAdListener(RecordingAdListener(events))
            setQoeListener(RecordingQoeListener(events))
            loadAd()
            assertTrue(idleMainLooperUntil { "loaded" in events })
            // Called only once "loaded" is recorded; the test waits for that before starting.
            start(true)
        }
    }

    @Test
    fun inHouseVideoAdPlaysToCompletionWithItsTrackers() {
        val manager = load("video-nda")
        advancePlayback(4_000)
        // Read at 4 s of playback; -1.0 stands for missing QoE info and fails the range check.
        val progress = manager.adQoeInfo?.currentTime ?: -1.0

        // 4 s plus 7 s is 11 s, enough for the ad to play to its end.
        advancePlayback(7_000)

        assertEquals(listOf("loaded", "qoe:loaded", "started", "qoe:started", "completed", "qoe:completed"), events)
        assertTrue("progress $progress", progress in 3.0..5.0)
        // The player was given exactly one URL, the ad's media file, so the content never replaced
        // it during the ad.
        assertEquals(listOf("${serverRule.server.baseUrl}media/vast.mp4"), player.paths)
        serverRule.server.awaitTrackers("track/vast-impression", "track/vast-start", "track/vast-firstQuartile", "track/vast-midpoint",
            "track/vast-thirdQuartile", "track/vast-complete", "track/ack", "track/imp")
    }

    @Test
    fun pauseResumeClickAndSkipActOnThePlayingAd() {
        val manager = load("video-nda")
        advancePlayback(2_000)
        manager.pause()
        advancePlayback(3_000)
        // Read after 2 s of play and 3 s of pause, so it must still be near 2 000 ms.
        val pausedAt = player.currentPosition
        manager.resume()
        advancePlayback(1_000)
        manager.skip() // before the skip offset (5 s): no skip button yet, nothing happens
        manager.clickVideoAd()
        advancePlayback(3_000)
        // Playback has now run 2 + 1 + 3 = 6 s, since the 3 s of pause do not count, so the skip
        // comes after the 5 s offset and takes effect.
        manager.skip()
        advancePlayback(5_000)

        assertTrue("paused at $pausedAt", pausedAt in 1_900..2_100)
        assertEquals(listOf("loaded", "qoe:loaded", "started", "qoe:started", "qoe:paused", "qoe:resumed",
            "clicked", "qoe:clicked", "qoe:skipped"), events)
        // The click opens the landing URI through the application context, where Robolectric
        // records the intent.
        assertEquals("${serverRule.server.baseUrl}landing", shadowOf(activity.application).nextStartedActivity.dataString)
        serverRule.server.awaitTrackers("track/vast-pause", "track/vast-resume", "track/vast-click", "track/click", "track/vast-skip")
        // The skip ends the ad before its end, so no complete tracker is sent.
        assertEquals(0, serverRule.server.requestsTo("track/vast-complete").size)
    }
}

/** Waits for the trackers, which go out on other threads, and names the ones missing. */
internal fun AdServerStandIn.awaitTrackers(vararg paths: String) {
    // A lambda, so each call reads the server's requests again.
    val missing = { paths.filter { requestsTo(it).isEmpty() } }
    // The wait's result is ignored; the assertion below reports what is missing.
    idleMainLooperUntil { missing().isEmpty() }
    assertEquals(emptyList<String>(), missing())
}

/** Lets the stand-in players advance by [millis] on the main looper. */
internal fun advancePlayback(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Records the callbacks by name; on start-ready it starts the ad, as the app does. */
internal class RecordingAdListener(
    private val events: MutableList<String>,
) : VideoAdListener() {
    override fun onAdLoaded(ad: GfpVideoAd) = events.add("loaded").let {}
    // Starting the ad here is what the schedule tests rely on to play each break after
    // "startReady".
    override fun onAdStartReady(ad: GfpVideoAd) = events.add("startReady").let { ad.start(true) }
    override fun onAdStarted(ad: GfpVideoAd) = events.add("started").let {}
    override fun onAdClicked(ad: GfpVideoAd) = events.add("clicked").let {}
    override fun onAdCompleted(ad: GfpVideoAd) = events.add("completed").let {}
    // The sub-code is part of the event string so tests can tell errors apart.
    override fun onError(ad: GfpVideoAd, error: GfpError) = events.add("error:${error.errorSubCode}").let {}
}

/**
 * Records the QoE callbacks with a "qoe:" prefix in the same list as the ad events; the info
 * argument is ignored.
 */
internal class RecordingQoeListener(private val events: MutableList<String>) : GfpVideoAdQoeListener {
    override fun onAdLoaded(info: GfpVideoAdQoeInfo?) = events.add("qoe:loaded").let {}
    override fun onAdStarted(info: GfpVideoAdQoeInfo?) = events.add("qoe:started").let {}
    override fun onAdPaused(info: GfpVideoAdQoeInfo?) = events.add("qoe:paused").let {}
    override fun onAdResumed(info: GfpVideoAdQoeInfo?) = events.add("qoe:resumed").let {}
    override fun onAdSkipped(info: GfpVideoAdQoeInfo?) = events.add("qoe:skipped").let {}
    override fun onAdClicked(info: GfpVideoAdQoeInfo?) = events.add("qoe:clicked").let {}
    override fun onAdCompleted(info: GfpVideoAdQoeInfo?) = events.add("qoe:completed").let {}
}

/** The app's content player, on the stand-in device player, which advances on the main looper. */
internal class ContentPlayer(context: Context) : AdVideoPlayer {
    private val player = VideoPlayer.create(context)
    /**
     * A CopyOnWriteArrayList, so a callback may remove itself during onCompleted without a
     * ConcurrentModificationException.
     */
    private val callbacks = CopyOnWriteArrayList<AdVideoPlayer.PlayerCallback>()
    /**
     * Each URL passed to setVideoPath, in order, including repeats.
     */
    val paths = mutableListOf<String>()

    init {
        player.addPlayerListener(object : VideoPlayer.PlayerListener {
            override fun onPlaybackStateChanged(playbackState: PlaybackState) {
                // Only ENDED is passed on; other states and the player's errors reach no callback.
                if (playbackState == PlaybackState.ENDED) callbacks.forEach { it.onCompleted() }
            }

            override fun onMuteChanged(muted: Boolean) = Unit
            override fun onRenderedFirstFrame() = Unit
            override fun onPlayerError(error: Throwable) = Unit
        })
    }

    override fun play() = player.play()
    override fun pause() = player.pause()
    /**
     * Resume has no separate call on the player, so it plays again from the current position.
     */
    override fun resume() = player.play()
    override fun getCurrentPosition() = player.currentPosition
    override fun seekTo(position: Long) = player.seekTo(position)
    override fun getDuration() = player.duration
    /**
     * The buffered position is a Long on the player and an Int in this interface.
     */
    override fun getBufferedTime() = player.bufferedPosition.toInt()
    override fun getVolume() = player.volume
    override fun stopPlayback() = player.stop()
    override fun disablePlaybackControls() = Unit
    override fun enablePlaybackControls() = Unit
    override fun setVideoPath(videoUrl: String) = player.setVideoPath(videoUrl).also { paths += videoUrl }
    override fun addPlayerCallback(callback: AdVideoPlayer.PlayerCallback) = callbacks.add(callback).let {}
    override fun removePlayerCallback(callback: AdVideoPlayer.PlayerCallback) = callbacks.remove(callback).let {}
}
