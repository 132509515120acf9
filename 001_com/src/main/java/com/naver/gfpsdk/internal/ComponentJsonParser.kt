package com.naver.gfpsdk.internal

import org.json.JSONObject

/**
 * Parses a native component, which falls back to the link of its parent when it has none.
 */
interface ComponentJsonParser<T> {
    fun parse(jsonObject: JSONObject?, parentLink: NativeData.Link?): T?
}
