// Stand-in for the base library's CollectionUtils (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

object CollectionUtils {

    @JvmStatic
    fun isEmpty(collection: Collection<*>?): Boolean = collection.isNullOrEmpty()

    @JvmStatic
    fun isEmpty(map: Map<*, *>?): Boolean = map.isNullOrEmpty()

    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = !collection.isNullOrEmpty()

    /** The non-blank values, in order. */
    @JvmStatic
    fun toNotBlankStringList(vararg values: String?): List<String> = values.filterNotNull().filter { it.isNotBlank() }
}
