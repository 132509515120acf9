/*
 * Receives full-screen ad broadcasts and forwards each recognised action to a
 * FullScreenEventListener. Senders tag every intent with EXTRA_AD_KEY, and onReceive drops any
 * intent whose key differs from receiveChannelId. This lets several receivers share the same
 * intentFilter while each handles only its own ad. The config_change action also carries a
 * Configuration under EXTRA_NEW_CONFIG.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Parcelable
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger

internal class FullScreenBroadcastReceiver(
    private val adListener: FullScreenEventListener,
    private val receiveChannelId: String = "",
) : BroadcastReceiver() {

    companion object {
        const val EXTRA_AD_KEY = "GFP_FULL_SCREEN_AD_KEY"
        const val EXTRA_NEW_CONFIG = "gfp_new_config"
    }

    /**
     * Matches exactly the five actions that onReceive dispatches.
     */
    var intentFilter: IntentFilter = IntentFilter().also { filter ->
        filter.addAction("com.naver.gfpsdk.nda.fullscreen.ready_to_show")
        filter.addAction("com.naver.gfpsdk.nda.fullscreen.config_change")
        filter.addAction("com.naver.gfpsdk.nda.fullscreen.shown")
        filter.addAction("com.naver.gfpsdk.nda.fullscreen.hidden")
        filter.addAction("com.naver.gfpsdk.nda.fullscreen.destroy")
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        if (!matchesAdKey(intent)) return
        when (intent.action) {
            "com.naver.gfpsdk.nda.fullscreen.ready_to_show" -> adListener.onAdReadyToStart()
            "com.naver.gfpsdk.nda.fullscreen.shown" -> adListener.onAdShown()
            "com.naver.gfpsdk.nda.fullscreen.hidden" -> adListener.onAdHidden()
            "com.naver.gfpsdk.nda.fullscreen.destroy" -> adListener.onAdDestroyed()
            "com.naver.gfpsdk.nda.fullscreen.config_change" -> {
                // The typed getParcelableExtra exists from API 33; older releases use the
                // deprecated untyped form with an as? cast. Either branch passes null when the
                // extra is missing or is not a Configuration.
                val newConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(EXTRA_NEW_CONFIG, Configuration::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(EXTRA_NEW_CONFIG) as? Configuration
                }
                adListener.onConfigurationChanged(newConfig)
            }
            else -> NasLogger.d("FullScreenBroadcastReceiver", "No target action - ${intent.action}")
        }
    }

    @VisibleForTesting
    internal fun matchesAdKey(intent: Intent): Boolean {
        // A missing extra gives null, which never equals the non-null channel id, so untagged
        // intents are ignored.
        return receiveChannelId == intent.getStringExtra(EXTRA_AD_KEY)
    }
}
