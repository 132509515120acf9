package com.naver.gfpsdk

import android.os.Looper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import standin.AdServerStandIn

/**
 * Starts the stand-in ad server for a test and points the SDK (built in phase dev) at it.
 */
class StandInServerRule : ExternalResource() {
    lateinit var server: AdServerStandIn

    override fun before() {
        server = AdServerStandIn().start()
        Gfp.Api.alphaServerUrl = server.baseUrl
    }

    override fun after() {
        server.close()
    }
}

/**
 * Runs the main looper until [done] holds or the time is up; the SDK's network work runs on other
 * threads and posts its results to the main thread.
 */
fun idleMainLooperUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return true
}

fun initializeSdk(context: android.content.Context): GfpSdk.InitializationResult {
    var result: GfpSdk.InitializationResult? = null
    GfpSdk.initialize(context) { result = it }
    check(idleMainLooperUntil { result != null }) { "No initialization result." }
    return result!!
}
