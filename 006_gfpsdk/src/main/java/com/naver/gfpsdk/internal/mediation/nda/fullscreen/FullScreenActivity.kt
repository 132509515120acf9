/*
 * Hosts a full-screen ad. onCreate reads a channel id, an orientation and an ad call id from the
 * launching intent, sets up an immersive window, registers a close receiver, asks the FullScreenAd
 * registered for that channel to show itself here, then broadcasts ready_to_show. Lifecycle
 * changes go out as broadcasts limited to the app package and tagged with the channel id under
 * GFP_FULL_SCREEN_AD_KEY. A close broadcast carrying the same id finishes the activity. The
 * windowFocused and hiddenOnPause flags are shared by onPause, onResume and onWindowFocusChanged
 * so that each shown or hidden change is broadcast once, and onDestroy undoes the setup.
 */
package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import com.naver.ads.Nas
import com.naver.ads.NasLogger
import com.naver.ads.util.DeviceUtils
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.mediation.nda.R
import kotlin.jvm.JvmStatic

/**
 * Inner activity for FullScreenAd
 */
internal class FullScreenActivity : AppCompatActivity() {
    /**
     * Starts true so the shown sent by the first onResume is not repeated when the window then
     * gains focus: onWindowFocusChanged returns early when the value is unchanged.
     */
    private var windowFocused = true

    /** Set when onPause sent "hidden", so the focus loss that follows does not send it again. */
    private var hiddenOnPause = false
    @VisibleForTesting
    internal var receiveChannelId = ""
    @VisibleForTesting
    internal var orientation = DEFAULT_ORIENTATION
    private var adCallId : String? = null
    private var adView: View? = null
    private var captureTask: Runnable? = null

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receiveChannelId = intent.getStringExtra(EXTRA_RECEIVE_CHANNEL_ID) ?: ""
        orientation = intent.getIntExtra(EXTRA_ORIENTATION, DEFAULT_ORIENTATION)
        adCallId = intent.getStringExtra(EXTRA_AD_CALL_ID)

        setupFullScreenWindow()
        registerCloseReceiver()

        // The ad renders into this activity only when a channel entry exists for this id;
        // broadcasts are sent either way.
        FullScreenAd.getChannelEntry(receiveChannelId)?.let {
            it.fullScreenAd.showInActivity(this, it.clickHandler)
        }

        // Runs after showInActivity because it looks up the ad container by id, and findViewById
        // finds only views already in the hierarchy.
        captureAdView()

        sendFullScreenBroadcast("com.naver.gfpsdk.nda.fullscreen.ready_to_show")
        NasLogger.v(TAG, "activity onCreate receiveChannelId: $receiveChannelId")
    }

    override fun onDestroy() {
        // Removes the debugger capture task posted on the ad view so it cannot run after the
        // activity is destroyed.
        adView?.removeCallbacks(captureTask)
        adView = null
        captureTask = null
        // unregisterReceiver throws if the receiver is not registered; runCatching swallows that
        // so teardown continues.
        runCatching {
            unregisterReceiver(closeReceiver)
        }
        // Removes the channel entry before listeners are told about destroy.
        FullScreenAd.removeChannel(receiveChannelId)
        sendFullScreenBroadcast("com.naver.gfpsdk.nda.fullscreen.destroy")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        NasLogger.v(TAG, "activity onBackPressed")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Trace while resumed: onPause sends hidden and sets hiddenOnPause, then the focus loss
        // sets windowFocused to false without a second hidden. onResume clears the flag but sends
        // nothing while focus is still false, and the later focus gain sends shown. A dialog that
        // takes focus without pausing gives hidden, then shown, from here alone.
        if (windowFocused == hasFocus) return
        windowFocused = hasFocus
        if (hasFocus) {
            sendFullScreenBroadcast("com.naver.gfpsdk.nda.fullscreen.shown")
        } else if (!hiddenOnPause) {
            sendFullScreenBroadcast("com.naver.gfpsdk.nda.fullscreen.hidden")
        }
    }

    override fun onResume() {
        super.onResume()
        hiddenOnPause = false
        if (windowFocused) {
            sendFullScreenBroadcast("com.naver.gfpsdk.nda.fullscreen.shown")
        }
    }

    override fun onPause() {
        super.onPause()
        // Reports hidden only if the window was focused; if focus was already lost,
        // onWindowFocusChanged has already sent hidden.
        if (windowFocused) {
            hiddenOnPause = true
            sendFullScreenBroadcast("com.naver.gfpsdk.nda.fullscreen.hidden")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration is Parcelable, so it is forwarded whole under gfp_new_config.
        sendFullScreenBroadcast("com.naver.gfpsdk.nda.fullscreen.config_change", mapOf(Pair("gfp_new_config", newConfig)))
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerCloseReceiver() {
        val intentFilter = IntentFilter("com.naver.gfpsdk.nda.fullscreen.close")
        // On API 33+ the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app reach it; older versions take no flag argument.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, intentFilter)
        }
    }

    private fun setupFullScreenWindow() {
        // set orientation
        try {
            // A failed orientation request is only logged, so the ad is still shown.
            applyOrientation()
        } catch (e: Exception) {
            // ignore illegal screen orientation failure
            NasLogger.w(TAG, "Failed to set orientation: ${e.message}")
        }
        // hide action bar
        supportActionBar?.hide()
        // hide system ui
        if (Build.VERSION.SDK_INT >= 30) {
            // Lets content draw under the hidden bars. A swipe shows the bars for a moment, and
            // short-edges cutout mode extends the layout into display cutouts.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        } else {
            // Before API 30 the same immersive layout is requested through the deprecated system
            // UI visibility flags.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    private fun applyOrientation() {
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode) {
            NasLogger.w(TAG, "Skip orientation setting in multi window mode")
        } else if (orientation != DEFAULT_ORIENTATION) {
            DeviceUtils.setRequestedOrientation(this, orientation)
        } else {
            // No orientation was given, so the screen is locked to whatever orientation it has
            // now.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    private fun captureAdView() {
        // Debugger capture needs an ad call id, an enabled debugger and the ad container. If any
        // is missing, adView and captureTask stay null and onDestroy has nothing to cancel.
        val callId = adCallId ?: return
        if (!GfpAdDebugger.isEnabled()) {
            return
        }

        val view = findViewById<View>(R.id.gfp__ad__fullscreen_ad_container) ?: return
        adView = view
        // The returned task and the view are kept so that onDestroy can remove the task from the
        // view.
        captureTask = GfpAdDebugger.captureAdView(view, callId, cacheDir, AD_TYPE)
    }

    private fun sendFullScreenBroadcast(broadcastAction: String, extraMap: Map<String, Parcelable>? = null) {
        val intent = Intent(broadcastAction).apply {
            // The channel id lets listeners for other full-screen ads ignore this event.
            putExtra("GFP_FULL_SCREEN_AD_KEY", receiveChannelId)
            extraMap?.forEach { (key, value) ->
                putExtra(key, value)
            }
            // Restricts delivery to receivers in the app's own package.
            setPackage(Nas.getApplicationProperties().packageName)
        }
        NasLogger.v(TAG, "broadcastAction $broadcastAction id: $receiveChannelId")
        sendBroadcast(intent)
    }

    @VisibleForTesting
    internal val closeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A close broadcast reaches every registered FullScreenActivity; only the one whose
            // channel id matches finishes.
            if (intent?.getStringExtra("GFP_FULL_SCREEN_AD_KEY") == receiveChannelId) {
                NasLogger.v(TAG, "closeReceiver onReceive - finishing activity")
                finish()
            }
        }
    }

    companion object {
        private const val TAG = "FullScreenActivity"
        private const val DEFAULT_ORIENTATION = Int.MIN_VALUE

        internal const val AD_TYPE = "FullScreen"
        internal const val EXTRA_RECEIVE_CHANNEL_ID = "gfp_receive_channel_id"
        internal const val EXTRA_ORIENTATION = "gfp_orientation"
        internal const val EXTRA_AD_CALL_ID = "gfp_ad_call_id"

        @JvmStatic
        fun newIntent(activity: Activity): Intent {
            return Intent(activity, FullScreenActivity::class.java)
        }

        fun startFullScreenActivity(activity: Activity, intent: Intent) {
            activity.startActivity(intent)
        }
    }
}
