/*
 * Injects JavaScript into the attached page that registers ad-mute event listeners and sets a
 * theme; each listener reports its event by navigating to a URL whose scheme equals this bridge's
 * prefix.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.webview.JavascriptBridge

internal class AdMuteBridge : JavascriptBridge() {
    override val prefix: String = "gladAdMute"

    fun injectAdMuteListeners() {
        injectJavascriptIfAttached(
            """getAdMuteController().addEventListener('AD_MUTE_COMPLETED', () => {
    window.location = 'gladAdMute://adMuteCompleted';});"""
        )

        injectJavascriptIfAttached(
            """getAdMuteController().addEventListener('TOUCH_STARTED', () => {
    window.location = 'gladAdMute://touchStarted';});"""
        )

        injectJavascriptIfAttached(
            """getAdMuteController().addEventListener('TOUCH_ENDED', () => {
    window.location = 'gladAdMute://touchEnded';});"""
        )
    }


    fun injectAdTheme(theme: String) {
        injectJavascriptIfAttached(
            """setAdTheme('$theme');"""
        )
    }
}
