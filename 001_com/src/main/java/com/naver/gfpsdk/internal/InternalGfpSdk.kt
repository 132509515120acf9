package com.naver.gfpsdk.internal

import android.content.Context
import android.view.View
import android.webkit.WebView
import com.naver.ads.Nas
import com.naver.ads.NasInitializer
import com.naver.ads.NasLogger
import com.naver.ads.NeloReportOptions
import com.naver.ads.inspector.EventHub
import com.naver.ads.network.Caller
import com.naver.ads.network.Response
import com.naver.gfpsdk.GfpInitializer
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.properties.SdkProperties
import com.naver.gfpsdk.properties.SdkPropertiesBuilder
import com.naver.gfpsdk.properties.UserProperties

/**
 * The state of the SDK behind [GfpSdk]: its start by the base library, the initialization call and
 * its result, and the SDK and user properties that the requests read.
 */
internal object InternalGfpSdk {
    private val logTag = InternalGfpSdk::class.java.simpleName

    @Volatile
    private var started = false

    @Volatile
    private var initializationResponse: InitializationResponse? = null

    @Volatile
    var sdkProperties: SdkProperties = SdkPropertiesBuilder().build()
        @JvmName("readSdkProperties") get
        private set

    @Volatile
    var currentUserProperties: UserProperties = DefaultUserProperties.create()
        @JvmName("readCurrentUserProperties") get
        private set

    val cacheStore = CacheStore()
        @JvmName("readCacheStore") get

    val neloReportOptions: NeloReportOptions? = null

    /**
     * One initialization call at a time; listeners that come while it runs wait for its result, and
     * a failed one is tried again by the next initialize.
     */
    private val initializer = object : AsyncInitializer<Context>() {
        override fun onInitialize(request: Context) {
            requestInitialization(request)
        }

        override fun onReset(request: Context) {
            initializationResponse = null
        }
    }

    /**
     * Starts the base library with the SDK's [GfpInitializer] once, then calls the initialization
     * endpoint unless an earlier call succeeded.
     */
    @JvmStatic
    fun initialize(context: Context, callback: GfpSdk.InitializationCallback?) {
        val applicationContext = context.applicationContext
        if (!started) {
            Nas.initialize(applicationContext, GfpInitializer())
        }
        initializer.initialize(applicationContext, object : InitListener {
            override fun onSucceeded() {
                callback?.onInitializationComplete(Result(true, "GFP SDK initialization succeeded."))
            }

            override fun onFailed(error: Throwable) {
                callback?.onInitializationComplete(Result(false, initializer.getErrorMessage(error)))
            }
        })
    }

    /**
     * Called by the base library through [GfpInitializer] when it starts.
     */
    @JvmStatic
    fun start(
        context: Context,
        userId: String,
        eventHub: EventHub,
        initializerListener: NasInitializer.InitializerListener
    ) {
        NacStorage.initialize(context)
        started = true
        NasLogger.d(logTag, "GFP SDK started.")
    }

    @JvmStatic
    fun isStarted(): Boolean = started

    @JvmStatic
    fun readInitSucceeded(): Boolean = initializer.state == InitState.SUCCESS

    private fun requestInitialization(context: Context) {
        CallerFactory.createSignalsRequest().enqueue(object : Caller.Callback<InitializationResponse> {
            override fun onResponse(caller: Caller<InitializationResponse>, response: Response<InitializationResponse>) {
                applyInitializationResponse(context, response.body)
            }

            override fun onFailure(caller: Caller<InitializationResponse>, exception: Exception) {
                NasLogger.w(logTag, "Failed to initialize GFP SDK. %s", exception.message)
                initializer.setInitializationFailure(exception)
            }
        })
    }

    /**
     * An error in the response fails the initialization with the server's message. Otherwise the
     * render types the server marks invalid disable their providers, the others get their data and
     * are initialized, and the NAC the server gives is kept for later requests.
     */
    private fun applyInitializationResponse(context: Context, response: InitializationResponse) {
        response.error?.let { error ->
            initializer.setInitializationFailure(IllegalStateException(error.message))
            return
        }
        initializationResponse = response
        if (response.nac.isNotEmpty()) {
            NacStorage.saveNac(response.nac)
        }
        AdProviderManager.disableProviders(response.providerTypes)
        AdProviderManager.applyProviderData(response.providers)
        AdProviderManager.initialize(context)
        response.processed = true
        initializer.setInitializationSuccess()
    }

    @JvmStatic
    fun getSdkProperties(): SdkProperties = sdkProperties

    @JvmStatic
    fun getSdkProperties2(): SdkProperties = sdkProperties

    @JvmStatic
    fun setSdkProperties(sdkProperties: SdkProperties) {
        this.sdkProperties = sdkProperties
    }

    @JvmStatic
    fun resetSdkProperties() {
        sdkProperties = SdkPropertiesBuilder().build()
    }

    @JvmStatic
    fun getCurrentUserProperties(): UserProperties = currentUserProperties

    @JvmStatic
    fun updateUserProperties(userProperties: UserProperties) {
        currentUserProperties = userProperties
    }

    @JvmStatic
    fun resetUserProperties() {
        currentUserProperties = DefaultUserProperties.create()
    }

    @JvmStatic
    fun getCacheStore(): CacheStore = cacheStore

    /**
     * The key of the location API's signature, as the initialization response gives it.
     */
    @JvmStatic
    fun getServiceUrl(): String? = initializationResponse?.extra?.location?.keyInfo

    /**
     * Registers a web view: installs the JavaScript bridge through which its pages read the app
     * environment and update the NAC.
     */
    @JvmStatic
    fun clearWebViewData(webView: View) {
        WebViewBridge.attachBridge(webView)
    }

    @JvmStatic
    fun evaluateWebView(webView: WebView, resultCallback: (Boolean) -> Unit) {
        WebViewBridge.isBridgeInstalled(webView, resultCallback)
    }

    /**
     * The ad call's own config goes with its ads to the adapters; here it is only logged.
     */
    @JvmStatic
    fun onConfigChanged(config: AdConfig?) {
        NasLogger.d(logTag, "Ad config: %s", config?.toJson())
    }

    @JvmStatic
    fun logBreadcrumb(type: String, data: Map<String, Any?>) {
        NasLogger.d(logTag, "%s %s", type, data)
    }

    @JvmStatic
    fun logBreadcrumbWithoutMessage(type: String, data: Map<String, Any?>) {
        NasLogger.v(logTag, "%s %s", type, data)
    }

    private class Result(override val success: Boolean, override val message: String) : GfpSdk.InitializationResult {
        override fun toString(): String = "InitializationResult(success=$success, message=$message)"
    }

    /**
     * Values the ad call sends beside the properties: the device IP (none is known on the device),
     * the request time and the SDK's test mode flag (off).
     */
    class CacheStore {
        fun getDeviceIp(): String? = null

        fun getRequestTimeMillis(): Long = System.currentTimeMillis()

        fun testModeFlag(): Int = 0
    }
}
