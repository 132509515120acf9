/*
 * Tests GfpAdCacheManager's disk cache of native ad-call responses under cacheDir/gfp_ad_cache/<ad
 * unit>. Prefetch writes entries, load serves them without an ad call and can request a refill,
 * and clear and clearAll remove files. The helpers turn each asynchronous callback into a return
 * value by pumping the main looper. Ad calls are counted through the "dc" query value of requests
 * to gfp/v1 on the rule's server. The tests cover serving, the loader's withDiskCache path,
 * expiry, refused and unwritable responses, and a limit of five entries per unit.
 */
package com.naver.gfpsdk.caching

import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpAdLoader
import com.naver.gfpsdk.GfpNativeAd
import com.naver.gfpsdk.StandInServerRule
import com.naver.gfpsdk.idleMainLooperUntil
import com.naver.gfpsdk.initializeSdk
import com.naver.gfpsdk.internal.AdCallResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GfpAdCacheManagerTest {
    @get:Rule
    val serverRule = StandInServerRule()

    /**
     * The application serves both for SDK initialization and as the owner of the cacheDir that
     * cachedFiles inspects.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        initializeSdk(context)
    }

    private fun param(adUnit: String) = AdParam.Builder().setAdUnitId(adUnit).build()

    /**
     * A prefetch or refill sends "1"; the loader's own ad call sends "0", as 610 shows.
     */
    private fun adCalls() = serverRule.server.requestsTo("gfp/v1").map { it.query["dc"].orEmpty() }

    /**
     * listFiles gives null when the folder is missing, and orEmpty turns that into a count of 0.
     */
    private fun cachedFiles(adUnit: String) = File(context.cacheDir, "gfp_ad_cache/$adUnit").listFiles().orEmpty()

    /** The prefetch's answer: null for success, else the error. */
    private fun prefetch(adUnit: String): GfpAdCacheError? {
        // Success is recorded as Unit, so the wait below ends on either outcome; as? then maps
        // Unit to null.
        var answer: Any? = null
        GfpAdCacheManager.prefetch(context, param(adUnit), GfpAdCacheType.NativeAd, callback { answer = it })
        assertTrue("no prefetch answer", idleMainLooperUntil { answer != null })
        return answer as? GfpAdCacheError
    }

    private fun callback(answer: (Any) -> Unit) = object : GfpAdCacheManager.PrefetchCallback {
        override fun onSuccess() = answer(Unit)
        override fun onFailure(error: GfpAdCacheError) = answer(error)
    }

    /** The load's answer: the cached response or the error. */
    private fun load(adUnit: String, next: GfpAdCacheManager.PrefetchCallback? = null): Any {
        var answer: Any? = null
        // The refill flag is simply whether next was given, so load(adUnit) alone asks for no
        // refill. At 590–591 it serves the refilled entry with no further ad call.
        GfpAdCacheManager.load(context, param(adUnit), GfpAdCacheType.NativeAd, object : GfpAdCacheManager.LoadCallback {
            override fun onSuccess(adCallResponse: AdCallResponse) { answer = adCallResponse }
            override fun onFailure(error: GfpAdCacheError) { answer = error }
        }, next != null, next)
        assertTrue("no load answer", idleMainLooperUntil { answer != null })
        return answer!!
    }

    @Test
    fun prefetchedResponseIsServedWithoutAnAdCallAndRefilled() {
        assertNull(prefetch("cache-native"))
        // A single prefetch makes exactly one ad call and writes one file.
        assertEquals(listOf("1"), adCalls())
        assertEquals(1, cachedFiles("cache-native").size)

        var refill: Any? = null
        val cached = load("cache-native", callback { refill = it }) as AdCallResponse
        assertEquals("cr-cache-1", cached.ads.first().getCreativeId())
        assertNotNull(cached.cachedTimeMillis)
        assertTrue(idleMainLooperUntil { refill != null })
        // Unit means the refill's prefetch callback reported success.
        assertEquals(Unit, refill)
        // the load itself made no ad call: the second one is the refill, a prefetch
        assertEquals(listOf("1", "1"), adCalls())

        assertTrue(load("cache-native") is AdCallResponse)
        assertEquals(2, adCalls().size)

        assertNull(prefetch("cache-native"))
        GfpAdCacheManager.clearAll(context)
        // clearAll finishes asynchronously, so the wait is for the folder to disappear before the
        // NotFound check.
        assertTrue(idleMainLooperUntil { !File(context.cacheDir, "gfp_ad_cache").exists() })
        assertTrue(load("cache-native") is GfpAdCacheError.NotFound)
    }

    @Test
    fun loaderWithDiskCacheTakesTheNextAdFromTheCache() {
        fun loadNative(): GfpNativeAd {
            var ad: GfpNativeAd? = null
            GfpAdLoader.Builder(context, param("cache-native")).withNativeAd { ad = it }.withDiskCache(true).build().loadAd()
            assertTrue("no ad", idleMainLooperUntil { ad != null })
            return ad!!
        }
        // empty cache: an ad call for the ad, and a prefetch that refills the cache
        assertEquals("Cached title", loadNative().title)
        // The first load has an empty cache. Its "0" ad call fetches the ad, and a "1" prefetch
        // refills one file.
        assertTrue(idleMainLooperUntil { cachedFiles("cache-native").size == 1 })
        assertEquals(listOf("0", "1"), adCalls().sorted())

        // from the cache: no ad call for the ad, only the next refill
        assertEquals("Cached title", loadNative().title)
        // The second load is served from the cache; the only new call is another "1" refill, and
        // the file count stays at 1.
        assertTrue(idleMainLooperUntil { adCalls().size == 3 && cachedFiles("cache-native").size == 1 })
        assertEquals(listOf("0", "1", "1"), adCalls().sorted())
    }

    @Test
    fun expiredNonCacheableAndUnwritableResponsesAreNotServed() {
        assertNull(prefetch("cache-native-short"))
        Thread.sleep(1_100) // its exp is 1 s
        assertTrue(load("cache-native-short") is GfpAdCacheError.NotFound)
        // The expired entry is also deleted from disk, not just refused.
        assertTrue(idleMainLooperUntil { cachedFiles("cache-native-short").isEmpty() })

        // a client-side first ad is not kept
        assertTrue(prefetch("cache-c2s") is GfpAdCacheError.Invalid)
        assertEquals(0, cachedFiles("cache-c2s").size)

        // Replacing the cache folder with a plain file makes the write fail, which prefetch
        // reports as FileIO.
        File(context.cacheDir, "gfp_ad_cache").apply { deleteRecursively(); writeText("not a folder") }
        assertTrue(prefetch("cache-native") is GfpAdCacheError.FileIO)
    }

    @Test
    fun sixthPrefetchExceedsTheLimitUntilCleared() {
        repeat(5) { assertNull(prefetch("cache-native")) }
        assertTrue(prefetch("cache-native") is GfpAdCacheError.LimitExceeded)
        // The sixth prefetch writes nothing, so the count stays at five.
        assertEquals(5, cachedFiles("cache-native").size)

        GfpAdCacheManager.clear(context, "cache-native")
        assertTrue(idleMainLooperUntil { cachedFiles("cache-native").isEmpty() })
        // After clear removes this unit's files, a prefetch succeeds again.
        assertNull(prefetch("cache-native"))
    }
}
