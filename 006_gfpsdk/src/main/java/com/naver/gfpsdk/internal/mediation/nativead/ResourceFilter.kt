/*
 * Decides which resource keys a visual layout treats as text, image or link resources.
 * forVisualKey returns BodyResourceFilter for the carousel home visual key and NoOpResourceFilter
 * for any other value, including null.
 */
package com.naver.gfpsdk.internal.mediation.nativead

interface ResourceFilter {
    companion object {
        const val carouselHomeVisualKey = "CAROUSEL_IMAGE_INTERACTION_HOME"

        fun forVisualKey(visualKey: String?): ResourceFilter =
            when (visualKey) {
                carouselHomeVisualKey -> BodyResourceFilter
                else -> NoOpResourceFilter
            }
    }

    fun isTextResource(resourceKey: String): Boolean

    fun isImageResource(resourceKey: String): Boolean

    fun isLinkResource(resourceKey: String): Boolean

    /**
     * Every query returns false, so no resource is picked out.
     */
    object NoOpResourceFilter : ResourceFilter {
        override fun isTextResource(resourceKey: String): Boolean {
            return false
        }

        override fun isImageResource(resourceKey: String): Boolean {
            return false
        }

        override fun isLinkResource(resourceKey: String): Boolean {
            return false
        }
    }

    /**
     * Only the exact, case-sensitive key "body" counts as text; image and link keys never match.
     */
    object BodyResourceFilter : ResourceFilter {
        override fun isTextResource(resourceKey: String): Boolean {
            return resourceKey == "body"
        }

        override fun isImageResource(resourceKey: String): Boolean {
            return false
        }

        override fun isLinkResource(resourceKey: String): Boolean {
            return false
        }
    }
}
