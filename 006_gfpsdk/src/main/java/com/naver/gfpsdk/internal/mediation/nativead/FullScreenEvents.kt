/*
 * Holds the action names for full-screen ad events: shown, hidden, ready to show, close,
 * configuration change and destroy. Each value is distinct, so whoever sends an action and whoever
 * matches it must use these same constants.
 */
package com.naver.gfpsdk.internal.mediation.nativead

object FullScreenEvents {

    const val SHOWN_ACTION = "com.naver.gfpsdk.nda.fullscreen.shown"
    const val HIDDEN_ACTION = "com.naver.gfpsdk.nda.fullscreen.hidden"
    const val READY_TO_SHOW_ACTION = "com.naver.gfpsdk.nda.fullscreen.ready_to_show"
    const val CLOSE_ACTION = "com.naver.gfpsdk.nda.fullscreen.close"
    const val CONFIG_CHANGE_ACTION = "com.naver.gfpsdk.nda.fullscreen.config_change"
    const val DESTROY_ACTION = "com.naver.gfpsdk.nda.fullscreen.destroy"
}
