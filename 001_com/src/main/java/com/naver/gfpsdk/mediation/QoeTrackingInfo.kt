/*
 * Groups the host, path, integer time table and identity strings used for tracking, with optional
 * fields defaulting to empty or null.
 */
package com.naver.gfpsdk.mediation

data class QoeTrackingInfo(
    val host: String,
    val path: String,
    val timeTable: List<Int>,
    val serviceId: String,
    val ownerServiceId: String,
    val appId: String,
    val viewerInfo: String,
    val clientId: String,
    val cookieString: String = "",
    val entryPoint: String? = null,
    val stmsId: String? = null,
    val serviceCategoryCode: List<String>? = null
) {
    @get:JvmName("getHostString")
    val hostString = if (host.startsWith("http")) host else "https://$host"

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    @Transient
    var creativeId: String? = null
}
