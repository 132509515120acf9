/*
 * Carries a publisher code and an optional service code. It renders them as readable text and as a
 * JSON object, and createDefault fills both from GfpSdkConfig flags.
 */
package com.naver.gfpsdk.internal

import androidx.annotation.VisibleForTesting
import com.naver.ads.inspector.JSONObjectSerializable
import org.json.JSONObject

internal data class PublisherInfo(
    val publisher: String,
    val service: String?,
) : JSONObjectSerializable {

    override fun toString(): String {
        val builder = StringBuilder()
        builder.appendLine("Publisher Code: $publisher")

        // A null or empty service code is left out of the text, so the result can be a single
        // line.
        if (service?.isNotEmpty() == true) {
            builder.appendLine("Service Code: $service")
        }

        // trim drops the trailing newline that appendLine leaves.
        return builder.toString().trim()
    }

    override fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put(JsonKeys.PUBLISHER_KEY, publisher)
        // With org.json, putting a null service removes the key instead of writing a JSON null.
        jsonObject.put(JsonKeys.SERVICE_KEY, service)

        return jsonObject
    }

    companion object {

        fun createDefault(): PublisherInfo {
            val publisher = GfpSdkConfig.PUBLISHER_CD_FLAG.value
            val service = GfpSdkConfig.SERVICE_CD_FLAG.value

            return PublisherInfo(publisher, service)
        }
    }

    @VisibleForTesting
    object JsonKeys {

        const val PUBLISHER_KEY = "publisher"
        const val SERVICE_KEY = "service"
    }
}
