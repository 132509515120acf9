/*
 * Holds a process-wide switch for the ad debugger screen, turned on either by code through
 * setEnabled or by a server response that expires after a TTL. The atomic enabled flag,
 * activationSource and serverExpiryTimestamp are shared state that show reads to pick its path.
 * Code activation or an unexpired server activation opens the debugger activity at once. Otherwise
 * show queries the server in the background behind a loading dialog, applies the answer through
 * setEnabledByServer, stores it, and launches the activity if allowed. captureAdView schedules a
 * delayed view-hierarchy capture only while the debugger is enabled.
 */
package com.naver.gfpsdk

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.naver.ads.NasLogger
import com.naver.ads.deferred.Deferrer
import com.naver.gfpsdk.internal.AdDebuggerCache
import com.naver.gfpsdk.internal.ActivityContextHelper
import com.naver.gfpsdk.internal.AdDebuggerEventStore
import com.naver.gfpsdk.internal.CallerFactory
import com.naver.gfpsdk.internal.ViewHierarchyCapturer
import com.naver.gfpsdk.internal.debugger.ui.main.GfpAdDebuggerMainActivity
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object GfpAdDebugger {
    private const val TAG = "GfpAdDebugger"
    private val enabled = AtomicBoolean(false)
    /**
     * A fast response still keeps the loading dialog up this long before the result is applied.
     */
    private const val LOADING_MIN_DURATION_MS = 300L
    private const val CAPTURE_DELAY_MS = 300L

    @Volatile
    internal var activationSource: ActivationSource? = null

    @Volatile
    internal var serverExpiryTimestamp: Long = 0L

    @JvmStatic
    fun isEnabled(): Boolean = enabled.get()

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled.set(enabled)
        // Disabling also clears the activation source, the server expiry and the stored debugger
        // events.
        if (enabled) {
            activationSource = ActivationSource.CODE
        } else {
            activationSource = null
            serverExpiryTimestamp = 0L
            AdDebuggerEventStore.clearAsync()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun show(context: Context, adCallId: String? = null) {
        // A null source means neither code nor a server response has enabled the debugger, so the
        // server is asked.
        when (activationSource) {
            ActivationSource.CODE -> GfpAdDebuggerMainActivity.open(context, adCallId)
            ActivationSource.SERVER ->
                if (isServerCacheValid()) {
                    GfpAdDebuggerMainActivity.open(context, adCallId)
                } else {
                    // An expired server activation is checked again with the server.
                    showWithLoading(context, adCallId)
                }
            null -> showWithLoading(context, adCallId)
        }
    }

    @JvmStatic
    fun captureAdView(
        view: View,
        adCallId: String,
        cacheDir: File,
        adType: String,
    ): Runnable? {
        // Returns null when disabled; otherwise the posted Runnable is returned so a caller can
        // remove it from the view's queue.
        if (!isEnabled()) {
            return null
        }

        return Runnable {
            try {
                // Runs 300 ms after posting, on the view's thread.
                ViewHierarchyCapturer.captureViewHierarchy(view, adCallId, cacheDir, adType)
            } catch (e: Exception) {
                // Capture failures are ignored.
            }
        }.also { runnable ->
            view.postDelayed(runnable, CAPTURE_DELAY_MS)
        }
    }

    internal fun isServerCacheValid(): Boolean {
        // For example, ttl 60 received at time T gives expiry T + 60000 ms; the cache is valid
        // only while now is earlier.
        return activationSource == ActivationSource.SERVER &&
                System.currentTimeMillis() < serverExpiryTimestamp
    }

    internal fun setEnabledByServer(allowed: Boolean, ttlSeconds: Int) {
        if (allowed) {
            enabled.set(true)
            activationSource = ActivationSource.SERVER
            // The Long literal makes the product Long, so large ttl values such as 3600 (3,600,000
            // ms) do not overflow Int.
            serverExpiryTimestamp = System.currentTimeMillis() + ttlSeconds * 1_000L
        } else {
            // A denial turns off only a server activation; a debugger enabled by code stays on,
            // though the expiry is reset.
            if (activationSource == ActivationSource.SERVER) {
                enabled.set(false)
                activationSource = null
            }
            serverExpiryTimestamp = 0L
        }
    }

    internal fun show(context: Context, ad: GfpAd?) {
        GfpAdDebuggerMainActivity.open(context, ad?.adCallId)
    }

    internal enum class ActivationSource {
        CODE,
        SERVER
    }

    // Asks the server whether the debugger is allowed, showing a loading dialog meanwhile.
    private fun showWithLoading(context: Context, adCallId: String?) {
        // The dialog needs an Activity, so the call returns silently without one or when it is
        // finishing.
        val activity = ActivityContextHelper.findActivity(context) ?: return
        if (activity.isFinishing) return

        val loadingDialog = createLoadingDialog(activity)
        loadingDialog.show()

        val startTime = System.currentTimeMillis()
        Deferrer.callInBackground {
            CallerFactory.createAdDebuggerCaller().execute().body
        }.addCompleteCallback { deferred ->
            val elapsed = System.currentTimeMillis() - startTime
            // For example, a response after 120 ms waits another 180 ms; one after 500 ms waits 0.
            val remaining = (LOADING_MIN_DURATION_MS - elapsed).coerceAtLeast(0L)
            activity.window?.decorView?.postDelayed({
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                // The dialog is dismissed first so it never outlives this callback, even when the
                // activity is finishing.
                if (activity.isFinishing) return@postDelayed

                try {
                    // A null result leaves the debugger state unchanged.
                    val response = deferred.result ?: return@postDelayed
                    setEnabledByServer(response.allowed, response.ttl)
                    // The response is saved on a background thread without waiting for it.
                    Deferrer.callInBackground {
                        AdDebuggerCache.saveResponse(response)
                        Unit
                    }
                    if (response.allowed) {
                        GfpAdDebuggerMainActivity.launch(context, adCallId)
                    }
                } catch (t: Throwable) {
                    // Any failure while applying the response is logged at debug level.
                    NasLogger.d(TAG, "AdDebugger validation failed: %s", t)
                }
            }, remaining)
        }
    }

    private fun createLoadingDialog(context: android.content.Context): Dialog {
        val density = context.resources.displayMetrics.density
        // An 80 dp minimum size in pixels; with density 2.75 this is 220 px.
        val sizePx = (80 * density).toInt()

        val progressBar = ProgressBar(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }

        val container = FrameLayout(context).apply {
            minimumWidth = sizePx
            minimumHeight = sizePx
            addView(progressBar)
        }

        // Not cancelable, so only the posted callback dismisses it.
        return AlertDialog.Builder(context)
            .setView(container)
            .setCancelable(false)
            .create()
    }
}
