/*
 * Builds the OMID parameter maps. Each map has the partner entry plus a break position taken from
 * a linear ad type.
 */
package com.naver.gfpsdk.internal

import com.naver.gfpsdk.LinearAdType

internal object OmidParams {
    const val KEY_OMID_PARTNER = "OMIDPARTNER"
    const val KEY_BREAK_POSITION = "BREAKPOSITION"

    fun withBreakPosition(linearAdType: LinearAdType): Map<String, String> {
        // Map plus lets the right side win on duplicate keys, but the defaults hold only the
        // partner key.
        return getDefaultParams() + mapOf(KEY_BREAK_POSITION to linearAdType.getBreakPosition())
    }

    fun getStandaloneParams(): Map<String, String> {
        return getDefaultParams() + mapOf(
            KEY_BREAK_POSITION to LinearAdType.STANDALONE.getBreakPosition()
        )
    }

    private fun getDefaultParams(): Map<String, String> = mapOf(KEY_OMID_PARTNER to "ExamplePartner/8.16.0")
}
