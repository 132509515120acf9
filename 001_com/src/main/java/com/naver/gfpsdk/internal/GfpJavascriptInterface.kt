/*
 * Exposes two methods to web page JavaScript under the name in BRIDGE_NAME. updateNAC takes a JSON
 * payload with a nac value and stores it through NacStorage. getAppEnvironment gathers SDK,
 * advertising and device details into nested JSON and returns it as a string. The optional
 * Callback is told after each call, receiving either the nac value or the built AppEnvParam.
 * NacStorage is the shared state: a nac saved by updateNAC is read back by later getAppEnvironment
 * calls.
 */
package com.naver.gfpsdk.internal

import android.webkit.JavascriptInterface
import com.naver.ads.Nas
import com.naver.gfpsdk.GfpSdk
import org.json.JSONObject

/**
 * JavaScript 인터페이스 클래스
 *
 * WebView에서 JavaScript 코드로 SDK와 통신하기 위한 브리지를 제공합니다.
 */
class GfpJavascriptInterface(private val callback: Callback? = null) {

    interface Callback {
        fun onNacUpdated(nac: String?)
        fun onAppEnvironmentReady(appEnvParam: AppEnvParam)
    }
    data class DeviceEnvParam(
        val make: String?,
        val carrier: String?,
        val model: String?,
        val os: String?,
        val osVersion: String?,
        val height: Int?,
        val width: Int?,
    ) {
        /**
         * String fields go through toString(), so a null field becomes the text "null", while a
         * null height or width becomes JSON null.
         */
        fun toJson(): String {
            return JSONObject()
                .put("make", make.toString())
                .put("carrier", carrier.toString())
                .put("model", model.toString())
                .put("os", os.toString())
                .put("osVersion", osVersion.toString())
                .put("height", height ?: JSONObject.NULL)
                .put("width", width ?: JSONObject.NULL)
                .toString()
        }
    }

    data class AppEnvParam(
        val sdkName: String,
        val sdkVersion: String,
        val adid: String?,
        val limitAdTracking: Boolean?,
        val nac: String,
        val device: DeviceEnvParam,
    ) {
        /**
         * The device JSON string is parsed back into a JSONObject so that it nests as an object
         * rather than as an escaped string.
         */
        fun toJson(): String {
            return JSONObject()
                .put("sdkName", sdkName)
                .put("sdkVersion", sdkVersion)
                .put("adid", adid.toString())
                .put("limitAdTracking", limitAdTracking ?: JSONObject.NULL)
                .put("nac", nac)
                .put("device", JSONObject(device.toJson()))
                .toString()
        }
    }
    companion object {
        /**
         * GFP SDK 전용 JavaScript 브릿지 이름
         *
         * JavaScript에서 네이티브 코드와 통신할 때
         * 사용하는 객체 이름입니다.
         */
        const val BRIDGE_NAME = "namAppSDKBridge"
        const val KEY_NAC = "nac"
    }

    @JavascriptInterface
    fun updateNAC(json: String) {
        // optString yields an empty string when the key is absent, and malformed JSON throws
        // JSONException back to the caller.
        val nac = JSONObject(json).optString(KEY_NAC)
        if (nac != null && nac.isNotBlank()) {
            NacStorage.saveNac(nac)
        }
        // The callback runs even when nothing was saved, and it receives the blank value as it is.
        callback?.onNacUpdated(nac)
    }

    @JavascriptInterface
    fun getAppEnvironment(): String {
        val sdkVersion = GfpSdk.getSdkProperties().sdkVersion
        val advertisingProperties = Nas.getCachedAdvertisingProperties()
        val deviceProperties = Nas.getDeviceProperties()
        val nac = NacStorage.loadNac()
        val device = DeviceEnvParam(
            make = deviceProperties.manufacturer,
            carrier = deviceProperties.networkCarrierName,
            model = deviceProperties.deviceModel,
            os = "ANDROID",
            osVersion = deviceProperties.osVersion,
            height = deviceProperties.realScreenHeightInPixels,
            width = deviceProperties.realScreenWidthInPixels,
        )
        val appEnv = AppEnvParam(
            sdkName = "ANDROID",
            sdkVersion = sdkVersion,
            adid = advertisingProperties.advertiserId,
            limitAdTracking = advertisingProperties.isLimitAdTracking,
            nac = nac,
            device = device
        )
        // The callback receives the same object whose JSON is returned, before the page gets that
        // JSON.
        callback?.onAppEnvironmentReady(appEnv)
        return appEnv.toJson()
    }
}
