// Stand-in for the base library's AudioFocusManager (com.naver.ads.video): written from the callers in this project.
package com.naver.ads.video

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Holds transient audio focus for a player while enabled and reports its gain and loss. */
class AudioFocusManager(context: Context) {

    interface AudioFocusChangeCallbacks {
        /** Focus is (back) with the player. */
        fun onAudioFocusNone()

        /** Another player took the focus. */
        fun onAudioFocusLoss()
    }

    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var focusRequest: AudioFocusRequest? = null

    fun enable(callbacks: AudioFocusChangeCallbacks) {
        disable()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
            .setOnAudioFocusChangeListener { change ->
                when (change) {
                    AudioManager.AUDIOFOCUS_GAIN -> callbacks.onAudioFocusNone()
                    AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> callbacks.onAudioFocusLoss()
                }
            }
            .build()
        focusRequest = request
        audioManager?.requestAudioFocus(request)
    }

    fun disable() {
        focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        focusRequest = null
    }
}
