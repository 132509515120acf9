/*
 * Parses the personalized API body into slots, each holding a list of coupons, and each coupon a
 * type and a title. A missing type or title reads as an empty string.
 */
package com.naver.gfpsdk.internal

import org.json.JSONArray
import org.json.JSONObject

/**
 * The response of an NDA ad's personalized API: per slot, the promotions (coupons) of the
 * product. Missing arrays read as empty lists.
 */
data class AdResponse2(val slots: List<Slot>) {

    data class Slot(val coupons: List<AdResponseCoupon>)

    data class AdResponseCoupon(val type: String, private val title: String) {
        fun title(): String = title
    }

    companion object {
        private const val KEY_SLOTS = "slots"
        private const val KEY_COUPONS = "coupons"
        private const val KEY_TYPE = "type"
        private const val KEY_TITLE = "title"

        @JvmStatic
        fun createFromJSONObject(jsonObject: JSONObject): AdResponse2 =
            AdResponse2(jsonObject.optJSONArray(KEY_SLOTS).objects().map { slot ->
                Slot(slot.optJSONArray(KEY_COUPONS).objects().map { coupon ->
                    AdResponseCoupon(coupon.optString(KEY_TYPE), coupon.optString(KEY_TITLE))
                })
            })

        /**
         * Also skips entries that are not JSON objects, so an array of an empty object, a number
         * and null yields one object.
         */
        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
    }
}
