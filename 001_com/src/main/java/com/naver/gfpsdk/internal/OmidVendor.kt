package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import java.net.URL

/**
 * An OMID verification vendor: its key, the URL of its verification script and the parameters
 * passed to that script.
 */
@Parcelize
data class OmidVendor(
    val vendorKey: String,
    val url: String,
    val parameters: String?,
) : Parcelable {

    val resourceUrl: URL
        get() = URL(url)

    val verificationParameters: String?
        get() = parameters

    fun toJSONObject(): JSONObject = JSONObject().apply {
        put(KEY_VENDOR_KEY, vendorKey)
        put(KEY_URL, url)
        put(KEY_PARAMETERS, parameters)
    }

    companion object : JSONUnmarshallable<OmidVendor> {
        const val KEY_VENDOR_KEY = "vendorKey"
        const val KEY_URL = "url"
        const val KEY_PARAMETERS = "parameters"

        /**
         * A null object, or one without a url, gives null.
         */
        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): OmidVendor? =
            jsonObject?.optString(KEY_URL)?.takeIf { it.isNotBlank() }?.let { url ->
                OmidVendor(
                    vendorKey = jsonObject.optString(KEY_VENDOR_KEY),
                    url = url,
                    parameters = jsonObject.optString(KEY_PARAMETERS).takeIf { it.isNotEmpty() }
                )
            }
    }
}
