package com.naver.gfpsdk

import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.annotation.UiThread
import com.naver.ads.util.Validate
import com.naver.gfpsdk.internal.InternalGfpSdk
import com.naver.gfpsdk.properties.SdkProperties
import com.naver.gfpsdk.properties.UserProperties

/**
 * The manager class of the SDK.
 */
object GfpSdk {
    /**
     * Returns the initialization result of SDK.
     */
    @JvmStatic
    fun isInitialized(): Boolean {
        // This only reads the stored result; it does not start initialization.
        return InternalGfpSdk.readInitSucceeded()
    }

    /**
     * Gets the current [SdkProperties].
     *
     * @return [SdkProperties]
     * @see SdkProperties
     */
    @JvmStatic
    fun getSdkProperties(): SdkProperties {
        return InternalGfpSdk.getSdkProperties()
    }

    /**
     * Sets the [SdkProperties] to use by this SDK.
     *
     * @param sdkProperties [SdkProperties]
     * @see SdkProperties
     */
    @JvmStatic
    fun setSdkProperties(sdkProperties: SdkProperties) {
        InternalGfpSdk.setSdkProperties(sdkProperties)
    }

    /**
     * Resets the stored [SdkProperties].
     */
    @JvmStatic
    fun resetSdkProperties() {
        InternalGfpSdk.resetSdkProperties()
    }

    /**
     * Gets the current [UserProperties] configured by the user.
     *
     * @return [UserProperties]
     * @see UserProperties
     */
    @JvmStatic
    fun getUserProperties(): UserProperties {
        return InternalGfpSdk.getCurrentUserProperties()
    }

    /**
     * Sets the [UserProperties] to be passed to the server. To reset these properties, use [resetUserProperties].
     *
     * @param userProperties [UserProperties]
     * @see UserProperties
     */
    @JvmStatic
    fun setUserProperties(userProperties: UserProperties) {
        InternalGfpSdk.updateUserProperties(userProperties)
    }

    /**
     * Resets the stored [UserProperties].
     */
    @JvmStatic
    fun resetUserProperties() {
        InternalGfpSdk.resetUserProperties()
    }

    /**
     * Registers a [WebView] to run JavaScript in ad response. It must be called
     * on the UI Thread.
     *
     * @param webView [WebView] to be registered
     */
    @JvmStatic
    @UiThread
    fun registerWebView(webView: WebView) {
        // Android requires WebView methods to run on the UI thread. This check runs before the
        // view is touched.
        Validate.checkMainThread("WebView must be registered on UI Thread.")
        // For both WebView and other View types, registration goes through clearWebViewData.
        InternalGfpSdk.clearWebViewData(webView)
    }

    /**
     * Registers a [WebView] implementation to run HTML in ad response. It must be called
     * on the UI Thread.
     *
     * @param webView [View] to be registered
     */
    @JvmStatic
    @UiThread
    fun registerNaverWebView(webView: View) {
        Validate.checkMainThread("WebView must be registered on UI Thread.")
        // This takes any View, so a WebView implementation that is not a WebView subclass can be
        // registered.
        InternalGfpSdk.clearWebViewData(webView)
    }

    /**
     * Evaluates whether the specified [WebView] has been registered using [GfpSdk.registerWebView] or not.
     *
     * @param webView [WebView] to be evaluated
     * @param resultCallback callback for evaluation result
     */
    @JvmStatic
    @UiThread
    fun isRegisteredWebView(webView: WebView, resultCallback: (Boolean) -> Unit) {
        Validate.checkMainThread("WebView checking must be run on UI Thread.")
        // The result arrives through resultCallback, not as a return value.
        InternalGfpSdk.evaluateWebView(webView, resultCallback)
    }

    /**
     * Initializes the SDK.
     *
     * @param context  any context
     * @param callback callback called when the initialization is complete
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, callback: InitializationCallback? = null) {
        // @JvmOverloads gives Java callers an overload that takes only a context.
        InternalGfpSdk.initialize(context, callback)
    }

    /**
     * The listener interface for receiving initialization result.
     */
    fun interface InitializationCallback {
        /**
         * Called after initialization is complete.
         *
         * @param initializationResult result of initialization
         */
        fun onInitializationComplete(initializationResult: InitializationResult)
    }

    /**
     * Represents the result of SDK initialization.
     */
    interface InitializationResult {
        /**
         * Indicates whether SDK initialization was successful or not.
         */
        val success: Boolean

        /**
         * Returns a message about SDK initialization.
         */
        val message: String
    }
}
