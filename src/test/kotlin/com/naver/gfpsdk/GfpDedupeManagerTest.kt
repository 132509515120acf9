/*
 * Runs GfpDedupeManager over loaders for one native ad unit, where each loader's callback appends
 * the loaded ad's title. The first test checks that the second ad call names the first ad's values
 * in bx and ba and gets a different ad. The second test checks that destroy cancels the loaders
 * still waiting, while the one already loading delivers.
 */
package com.naver.gfpsdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GfpDedupeManagerTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Titles in delivery order; null titles are kept, so a count check still sees them.
     */
    private val titles = mutableListOf<String?>()

    @Before
    fun start() {
        initializeSdk(context)
    }

    private fun loader() = GfpAdLoader.Builder(context, AdParam.Builder().setAdUnitId("dedupe-native").build())
        .withNativeAd { titles += it.title }
        .build()

    @Test
    fun laterLoaderNamesTheEarlierAdsKeysAndDomainsAndGetsAnotherAd() {
        val manager = GfpDedupeManager(2)
        manager.loadAd(loader())
        manager.loadAd(loader())

        assertTrue(idleMainLooperUntil { titles.size == 2 })
        assertEquals(setOf("First ad", "Second ad"), titles.toSet())
        val adCalls = serverRule.server.requestsTo("gfp/v1")
        // The first call has nothing earlier to name, so both values are empty strings; only the
        // second call carries the first ad's key and domain.
        assertEquals(listOf("", "dk-first"), adCalls.map { it.query["bx"] })
        assertEquals(listOf("", "first.example"), adCalls.map { it.query["ba"] })
    }

    @Test
    fun destroyCancelsTheLoadersStillWaiting() {
        val manager = GfpDedupeManager(3)
        val loaders = List(3) { loader() }
        loaders.forEach(manager::loadAd)
        manager.destroy()

        assertTrue(idleMainLooperUntil { titles.size == 1 })
        // The condition is never true, so this simply idles for 500 ms, giving a cancelled loader
        // time to deliver if it wrongly were to.
        idleMainLooperUntil(500) { false }
        assertEquals(listOf("First ad"), titles)
        assertEquals(1, serverRule.server.requestsTo("gfp/v1").size)
        // Only the first loader, already in flight at destroy, stays undestroyed.
        assertEquals(listOf(false, true, true), loaders.map { it.isDestroyed })
    }
}
