package com.naver.gfpsdk

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GfpNativeSimpleAdViewTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private var loaded: GfpNativeSimpleAd? = null
    private var error: GfpError? = null
    private var responseInfo: GfpResponseInfo? = null

    private fun load(adUnit: String, templates: Boolean = false): GfpNativeSimpleAdView? {
        org.robolectric.shadows.ShadowLog.stream = System.out // DEBUG
        initializeSdk(activity)
        loaded = null
        error = null
        val options = GfpNativeSimpleAdOptions.Builder()
            .apply { if (templates) setNativeTemplateOptions(GfpNativeTemplateOptions()) }.build()
        GfpAdLoader.Builder(activity, AdParam.Builder().setAdUnitId(adUnit).build())
            .withNativeSimpleAd(options) { loaded = it }
            .withAdListener(object : AdEventListener() {
                override fun onAdClicked(gfpAd: GfpAd) { events += "clicked" }
                override fun onError(gfpAd: GfpAd?, adError: GfpError, responseInfo: GfpResponseInfo) {
                    error = adError
                    this@GfpNativeSimpleAdViewTest.responseInfo = responseInfo
                }
            })
            .build()
            .loadAd()
        assertTrue("no answer", idleMainLooperUntil { loaded != null || error != null })
        println("DUMP " + adUnit + " " + error + " " + responseInfo) // DEBUG
        val ad = loaded ?: return null
        return GfpNativeSimpleAdView(activity).also {
            activity.setContentView(it)
            it.setNativeSimpleAd(ad)
            idleMainLooperUntil(2000) { false }
            dump(it, "DUMP ") // DEBUG
        }
    }

    private fun dump(v: View, d: String) { println(d + v + " " + v.width + "x" + v.height + ((v as? ImageView)?.drawable?.let { " drawable=" + it } ?: "") + ((v as? TextView)?.text?.let { " text=" + it } ?: "") + (if (v.hasOnClickListeners()) " CLICK" else "")); if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + "  ") } // DEBUG

    private fun tracked(path: String) = serverRule.server.requestsTo(path).size

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun bannerImageAdIsDrawnAsItsImageWithItsTrackers() {
        val adView = load("simple-banner-image")!!
        assertTrue(idleMainLooperUntil { adView.mediaView.all().any { (it as? ImageView)?.drawable is BitmapDrawable } })
        assertTrue(idleMainLooperUntil { tracked("track/imp") == 1 })
        adView.mediaView.all().filter { it.javaClass.simpleName == "AspectRatioImageView2" }.forEach { v -> // DEBUG
            val d = (v as ImageView).drawable; val c = v.javaClass.superclass // DEBUG
            val ri = c.getMethod("getResolvedImage").invoke(v) as ResolvedImage // DEBUG
            println("DUMP AR intrinsic=" + d.intrinsicWidth + "x" + d.intrinsicHeight + " bmp=" + (d as BitmapDrawable).bitmap.width + "x" + d.bitmap.height + " dens=" + d.bitmap.density + " ri=" + ri.width + "x" + ri.height + " req=" + ri.requiredWidth + "x" + ri.requiredHeight + " scale=" + ri.scale + " disp=" + activity.resources.displayMetrics.densityDpi + " lp=" + v.layoutParams.width + "," + v.layoutParams.height + " mvlp=" + adView.mediaView.layoutParams.width+","+adView.mediaView.layoutParams.height) // DEBUG
        } // DEBUG
    }

    @Test
    fun shoppingLabelTemplate() {
        val adView = load("simple-shopping-label")!!
        println("DUMP " + serverRule.server.requests.map { it.path })
    }

    @Test
    fun nativeTemplateAd() {
        val adView = load("native-nda", templates = true)!!
        println("DUMP " + serverRule.server.requests.map { it.path })
    }

    @Test
    fun keys() {
        load("simple-shopping-h84")
        load("simple-travel")
        load("simple-unknown-key")
    }
}
