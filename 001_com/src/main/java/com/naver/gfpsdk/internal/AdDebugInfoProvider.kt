package com.naver.gfpsdk.internal

/**
 * Implemented by ad views so the debugger gesture can open the ad call shown in the view.
 */
interface AdDebugInfoProvider {
    /**
     * The ad call id of the ad currently shown, or null when there is none.
     */
    fun getAdCallIdForDebugger(): String?
}
