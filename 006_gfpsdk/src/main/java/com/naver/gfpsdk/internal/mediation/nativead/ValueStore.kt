/*
 * Declares a store looked up by string key, with checks for membership, loaded and cached state,
 * nullable resource getters, and destroy.
 */
package com.naver.gfpsdk.internal.mediation.nativead

internal interface ValueStore {
    operator fun contains(key: String): Boolean

    fun isLoaded(key: String): Boolean

    fun isCached(key: String): Boolean

    fun destroy()

    fun getAdConfig(key: String): MarkupResource?

    fun getTemplate(key: String): ImageResource?

    fun getItem(key: String): LabelResource?

    fun getRenderOptions(key: String): TrackingResource?

    fun getImageSpec(key: String): VideoResource?
}
