/*
 * Parses a JSON shopping response into a tree of Parcelable data classes: a top-level object
 * holding product and mall lists, each entry carrying a list of typed Value records. Parsing flows
 * top down: the outer factory reads the "product" and "mall" arrays and hands each element to
 * Product or Mall, which pass their "results" arrays on to Value. Each level returns null for a
 * null object and wraps construction in runCatching, so an exception raised while building a level
 * yields null there instead of propagating. Parcelize lets the parsed tree travel in Bundles or
 * Intents.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class PersonalizedShoppingResponse(
    val product: List<Product>,
    val mall: List<Mall>,
) : Parcelable {

    /**
     * Implementing JSONUnmarshallable on the companion lets callers parse through the class name,
     * and JvmStatic exposes the factory to Java as a static method.
     */
    companion object : JSONUnmarshallable<PersonalizedShoppingResponse> {

        const val KEY_PRODUCT = "product"
        const val KEY_MALL = "mall"

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): PersonalizedShoppingResponse? =
            jsonObject?.runCatching {
                PersonalizedShoppingResponse(
                    product = optJSONArray(KEY_PRODUCT).toList { Product.createFromJSONObject(it) },
                    mall = optJSONArray(KEY_MALL).toList { Mall.createFromJSONObject(it) }
                )
            }?.getOrNull()
    }

    @Parcelize
    data class Mall(
        val accountId: String,
        val results: List<Value>
    ) : Parcelable {
        companion object : JSONUnmarshallable<Mall> {

            const val KEY_ACCOUNT_ID = "accountId"
            const val KEY_RESULTS = "results"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Mall? =
                jsonObject?.runCatching {
                    Mall(
                        accountId = optString(KEY_ACCOUNT_ID),
                        results = optJSONArray(KEY_RESULTS).toList { Value.createFromJSONObject(it) }
                    )
                }?.getOrNull()
        }
    }

    @Parcelize
    data class Product(
        val mallPId: String,
        val results: List<Value>
    ) : Parcelable {

        companion object : JSONUnmarshallable<Product> {

            const val KEY_MALL_PID = "mallPId"
            const val KEY_RESULTS = "results"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Product? =
                jsonObject?.runCatching {
                    Product(
                        mallPId = optString(KEY_MALL_PID),
                        results = optJSONArray(KEY_RESULTS).toList { Value.createFromJSONObject(it) }
                    )
                }?.getOrNull()
        }
    }

    @Parcelize
    data class Value(
        val type: String,
        val format: String,
        val value: String,
        val formatted: String
    ) : Parcelable {

        companion object : JSONUnmarshallable<Value> {

            const val KEY_TYPE = "type"
            const val KEY_FORMAT = "format"
            const val KEY_VALUE = "value"
            const val KEY_FORMATTED = "formatted"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Value? =
                jsonObject?.runCatching {
                    Value(
                        type = optString(KEY_TYPE),
                        format = optString(KEY_FORMAT),
                        value = optString(KEY_VALUE),
                        formatted = optString(KEY_FORMATTED)
                    )
                }?.getOrNull()
        }
    }
}
