/*
 * Declares the callbacks a full-screen ad receives for configuration changes, readiness, showing,
 * hiding and destruction.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.res.Configuration

interface FullScreenEventListener {

    fun onConfigurationChanged(newConfig: Configuration?)

    fun onAdDestroyed()

    fun onAdReadyToStart()

    fun onAdHidden()

    fun onAdShown()
}
