/*
 * Hosts an out-stream video playback view inflated from one of two layouts, plus a notice text
 * that updateAutoPlayNotice shows or hides. Both views are looked up once in init and exposed as
 * read-only fields.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.naver.ads.inspector.deviceevent.NetworkType
import com.naver.ads.network.NetworkTypeChangeDetector
import com.naver.ads.video.player.OutStreamVideoAdPlayback
import com.naver.gfpsdk.mediation.nda.R
import java.text.MessageFormat

class AutoPlayVideoView @JvmOverloads constructor(
    context: Context,
    useClickableControlView: Boolean = false,
) : FrameLayout(context) {
    val playback: OutStreamVideoAdPlayback
    val autoPlayNotice: TextView
    var aspectRatio = 1f

    init {
        // Inflating with this as root attaches the layout's children here; both ids looked up
        // below must exist in whichever layout is chosen.
        View.inflate(
            context,
            if (useClickableControlView) {
                R.layout.gfp__ad__out_stream_video_view_for_clickable
            } else {
                R.layout.gfp__ad__out_stream_video_view
            },
            this
        )

        isFocusable = true

        playback = findViewById(R.id.gfp__ad__video_ad_playback)
        autoPlayNotice = findViewById(R.id.auto_play_notice)
    }

    fun updateAutoPlayNotice(
        playbackRestrictionMillis: Int,
        currentTimeMillis: Long,
        playWhenReady: Boolean
    ) {
        // The notice shows only when every check holds: not on Wi-Fi, a positive restriction other
        // than Int.MAX_VALUE, a restriction above currentTimeMillis, and playWhenReady true. Any
        // failed check hides it.
        if (
            NetworkTypeChangeDetector.getNetworkType() != NetworkType.NETWORK_TYPE_WIFI &&
            playbackRestrictionMillis > 0 &&
            playbackRestrictionMillis != Int.MAX_VALUE &&
            playbackRestrictionMillis > currentTimeMillis &&
            playWhenReady
        ) {
            autoPlayNotice.visibility = View.VISIBLE
            val autoPlayTimeText =
                resources.getString(R.string.gfp__ad__out_stream_video_auto_play_with_time_restriction)
            // The restriction is formatted in whole seconds by integer division, so 5500 becomes
            // 5.
            val text = MessageFormat.format(autoPlayTimeText, playbackRestrictionMillis / 1000)
            autoPlayNotice.text = text
        } else {
            // Clearing the text as well leaves no stale value behind while hidden.
            autoPlayNotice.visibility = View.GONE
            autoPlayNotice.text = ""
        }
    }
}
