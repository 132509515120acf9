/*
 * Picks the OMID verification scripts of a resolved video ad whose script URLs respond, then
 * builds a visibility tracker for the video view from them. startTracking hands the ad to
 * loadVendorsAsync, which runs filterReachableVendors inside Deferrer.callInBackground; there each
 * verification is probed with canConnect and unusable ones are reported through the failure
 * callback. When the deferred completes, initTracker builds the tracker and posts the caller's
 * callback to the main looper, passing null when nothing usable remains.
 */
package com.naver.gfpsdk.internal.omid

import android.os.Handler
import android.os.Looper
import android.view.View
import com.naver.ads.NasLogger
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.Deferrer
import com.naver.ads.video.VideoAdsManager
import com.naver.ads.video.vast.ResolvedAd
import com.naver.ads.video.vast.raw.Verification
import com.naver.gfpsdk.internal.OmidVendor
import com.naver.gfpsdk.internal.OmidVisibilityTracker
import java.net.HttpURLConnection

internal object OmidUtils {

    private const val TAG = "OmidUtils"

    /**
     * Bound to the main looper so initTracker delivers the tracker on the main thread, whatever
     * thread the deferred completes on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun startTracking(
        videoView: View,
        resolvedAd: ResolvedAd?,
        videoAdsManager: VideoAdsManager?,
        callback: ((OmidVisibilityTracker?) -> Unit)? = null
    ) {
        // Without an ad nothing is probed and the callback runs at once on the caller's thread,
        // unlike the posted path in initTracker.
        if (resolvedAd == null) {
            invokeCallback(callback, null)
            return
        }

        // Failed vendors are reported to the video manager with the code chosen in the filter
        // step; a null manager drops these reports.
        loadVendorsAsync(resolvedAd) { vendor, errorCode ->
            videoAdsManager?.trackVerificationNotExecuted(vendor, errorCode)
        }.addCompleteCallback { filterdOmidVendorDeferred ->
            initTracker(videoView, callback, filterdOmidVendorDeferred)
        }
    }

    private fun invokeCallback(callback: ((OmidVisibilityTracker?) -> Unit)?, tracker: OmidVisibilityTracker?) {
        callback?.invoke(tracker)
    }

    private fun initTracker(
        videoView: View,
        callback: ((OmidVisibilityTracker?) -> Unit)?,
        filteredOmidVendorDeferred: Deferred<List<OmidVendor>>,
    ) {
        // A null result is logged and yields a null tracker; a list with no usable scripts also
        // yields null, but without a log.
        val omidVendors = filteredOmidVendorDeferred.result
        val tracker = if (omidVendors != null) {
            // toSet drops entries that compare equal, so the same vendor entry is not turned into
            // scripts twice.
            val omidVendorList = omidVendors.toSet()
            OmidVisibilityTracker.toVerificationScripts(omidVendorList).takeIf {
                it.isNotEmpty()
            }?.let {
                OmidVisibilityTracker.createNativeVideoTracker(videoView, it)
            }
        } else {
            NasLogger.w(TAG, "Failed to initialize OMID tracker: omidVendors is null")
            null
        }
        mainHandler.post {
            invokeCallback(callback, tracker)
        }
    }

    private fun loadVendorsAsync(
        resolvedAd: ResolvedAd,
        failureCallback: (vendor: String, errorCode: Int) -> Unit
    ): Deferred<List<OmidVendor>> = Deferrer.callInBackground {
        filterReachableVendors(resolvedAd, failureCallback)
    }

    private fun filterReachableVendors(
        resolvedAd: ResolvedAd,
        failureCallback: (vendor: String, errorCode: Int) -> Unit
    ): List<OmidVendor> {
        val verifications = collectVerifications(resolvedAd)
        val omidVendors = mutableListOf<OmidVendor>()

        // Verifications are probed one after another, each with a 2-second connect and read
        // timeout, so the total wait grows with the number of vendors.
        verifications.forEach {
            val resourceUri = it.javaScriptResource?.uri
            val vendorKey = it.vendor
            if (resourceUri != null && vendorKey != null) {
                val omidVendor = OmidVendor(
                    vendorKey = vendorKey,
                    url = resourceUri,
                    parameters = it.verificationParameters
                )
                if (canConnect(it, vendorKey, omidVendor, failureCallback)) {
                    omidVendors.add(omidVendor)
                }
            }
        }

        // Runs after all probes, so missing-script reports always come after any
        // connection-failure reports.
        verifications.forEach {
            val resourceUri = it.javaScriptResource?.uri
            val vendorKey = it.vendor
            if (resourceUri == null && vendorKey != null) {
                // Reported for verifications without a script resource
                val errorCode = 2
                failureCallback.invoke(vendorKey, errorCode)
            }
        }

        return omidVendors
    }

    /**
     * Verifications from adVerifications must have a non-blank vendor; those from extensions are
     * added without that filter and only need a non-null vendor in the later checks.
     */
    private fun collectVerifications(resolvedAd: ResolvedAd) = mutableListOf<Verification>().apply {
        addAll(
            resolvedAd.adVerifications.filter {
                !it.vendor.isNullOrBlank()
            }
        )
        addAll(
            resolvedAd.extensions.map { it.toVerifications() }.flatten()
        )
    }

    private fun canConnect(
        verification: Verification,
        vendorKey: String,
        omidVendor: OmidVendor,
        failureCallback: (vendor: String, errorCode: Int) -> Unit
    ): Boolean = try {
        // A URL counts as reachable when the response carries any header fields; an empty header
        // map returns false without reporting a failure.
        with(omidVendor.resourceUrl.openConnection()) {
            connectTimeout = 2000
            readTimeout = 2000
            // Only HTTP connections are disconnected; other URLConnection types are left as they
            // are.
            try {
                headerFields.isNotEmpty()
            } finally {
                (this as? HttpURLConnection)?.disconnect()
            }
        }
    } catch (e: Throwable) {
        // Any throwable from opening or reading the connection, timeouts included, marks the
        // vendor unreachable.
        NasLogger.d(TAG, "[OMID] Not loaded verification($verification) with error(${e.message})")
        // Reported when the verification script could not be loaded
        failureCallback.invoke(vendorKey, 3)
        false
    }
}
