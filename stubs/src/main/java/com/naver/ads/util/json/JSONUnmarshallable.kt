// Stand-in for the base library's JSONUnmarshallable (com.naver.ads.util.json): written from the callers in this project.
package com.naver.ads.util.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * A parser from JSON, implemented by the model classes' companion objects. The helpers are members,
 * so implementors call them unqualified, in both the extension form (`array.toList { }`) and the
 * plain form (`toList(array) { }`). Items that are not objects (or strings), or that parse to null,
 * are skipped; a null array gives an empty list.
 */
interface JSONUnmarshallable<T> {

    fun createFromJSONObject(jsonObject: JSONObject?): T?

    fun <R> JSONArray?.toList(transform: (JSONObject) -> R?): List<R> = toList(this, transform)

    fun <R> JSONArray?.toList(parser: JSONUnmarshallable<R>): List<R> =
        toList(this) { parser.createFromJSONObject(it) }

    // Returns ArrayList (not List) only so that its JVM signature differs from the extension form's.
    fun <R> toList(jsonArray: JSONArray?, transform: (JSONObject) -> R?): ArrayList<R> {
        val list = ArrayList<R>()
        if (jsonArray == null) return list
        for (index in 0 until jsonArray.length()) {
            jsonArray.optJSONObject(index)?.let(transform)?.let { list.add(it) }
        }
        return list
    }

    fun JSONArray?.toStringList(): List<String> = toStringList(this)

    // Returns ArrayList (not List) only so that its JVM signature differs from the extension form's.
    fun toStringList(jsonArray: JSONArray?): ArrayList<String> {
        val list = ArrayList<String>()
        if (jsonArray == null) return list
        for (index in 0 until jsonArray.length()) {
            (jsonArray.opt(index) as? String)?.let { list.add(it) }
        }
        return list
    }

    /** The object's entries with their values as strings; JSON null values are skipped. */
    fun JSONObject?.toMap(): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        if (this == null) return map
        for (key in keys()) {
            val value = opt(key)
            if (value != null && value != JSONObject.NULL) map[key] = value.toString()
        }
        return map
    }
}
