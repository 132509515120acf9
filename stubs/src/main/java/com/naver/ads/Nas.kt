// Stand-in for the base library's Nas entry point (com.naver.ads): written from the callers in this project.
package com.naver.ads

import android.content.Context
import android.os.Build
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.Deferrer
import com.naver.ads.inspector.EventHub
import com.naver.ads.properties.AdvertisingProperties
import com.naver.ads.util.UserAgentFactory
import java.util.UUID

/**
 * Holds the application context once [initialize] has run and gives the app, device and
 * advertising properties. Callers read the properties both as `Nas.x` and `Nas.getX()`, so each is
 * declared in both forms.
 */
object Nas {

    private const val PREFERENCES_NAME = "com.naver.ads.nas"
    private const val KEY_USER_ID = "user_id"

    @Volatile
    private var context: Context? = null

    @Volatile
    private var initializer: NasInitializer? = null

    @Volatile
    private var cachedDeviceProperties: DeviceProperties? = null

    private val eventHub = object : EventHub {}

    private val initializerListener = object : NasInitializer.InitializerListener {}

    /**
     * Starts the base library: keeps the application context and hands it to the initializer
     * together with this install's user id (a UUID kept in the library's preferences).
     */
    @JvmStatic
    fun initialize(context: Context, initializer: NasInitializer) {
        val applicationContext = context.applicationContext ?: context
        this.context = applicationContext
        this.initializer = initializer
        cachedDeviceProperties = null
        cachedUserAgent = null
        initializer.create(applicationContext, userId(applicationContext), eventHub, initializerListener)
    }

    /** The application context, or null before [initialize]. */
    internal fun getApplicationContextOrNull(): Context? = context

    internal fun requireApplicationContext(): Context =
        checkNotNull(context) { "Nas is not initialized. Call Nas.initialize first." }

    @get:JvmName("applicationPropertiesValue")
    val applicationProperties: ApplicationProperties
        get() = getApplicationProperties()

    @JvmStatic
    fun getApplicationProperties(): ApplicationProperties = ApplicationProperties(requireApplicationContext())

    @get:JvmName("devicePropertiesValue")
    val deviceProperties: DeviceProperties
        get() = getDeviceProperties()

    @JvmStatic
    fun getDeviceProperties(): DeviceProperties {
        val ctx = requireApplicationContext()
        return cachedDeviceProperties?.takeIf { it.context === ctx }
            ?: DeviceProperties(ctx).also { cachedDeviceProperties = it }
    }

    @get:JvmName("userAgentValue")
    val userAgent: String
        get() = getUserAgent()

    /**
     * Made by the initializer's user agent factory (kept while the same factory is in use). Before
     * initialization, or if the factory fails, it is the system's http.agent or the same form built
     * from Build.
     */
    @JvmStatic
    fun getUserAgent(): String {
        val ctx = context
        val factory = initializer?.userAgentFactory
        if (ctx == null || factory == null) return defaultUserAgent()
        cachedUserAgent?.takeIf { it.first === factory }?.let { return it.second }
        val userAgent = runCatching { factory.create(ctx) }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: return defaultUserAgent()
        cachedUserAgent = factory to userAgent
        return userAgent
    }

    @Volatile
    private var cachedUserAgent: Pair<UserAgentFactory, String>? = null

    private fun defaultUserAgent(): String =
        System.getProperty("http.agent")?.takeIf { it.isNotBlank() }
            ?: "Dalvik/2.1.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID})"

    /** No Google Play services here: completes at once with the empty properties. */
    @JvmStatic
    fun getAdvertisingProperties(): Deferred<AdvertisingProperties> =
        Deferrer.forResult(getCachedAdvertisingProperties())

    @JvmStatic
    fun getCachedAdvertisingProperties(): AdvertisingProperties =
        AdvertisingProperties.EMPTY_ADVERTISING_PROPERTIES

    private fun userId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        return preferences.getString(KEY_USER_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_USER_ID, it).apply() }
    }
}
