/*
 * A player control view whose click handler reports a player click for any view that routes its
 * clicks to it. Because the constructor is private, it is created only through the nested factory,
 * which fixes the clickable control layout.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.annotation.LayoutRes
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.player.ResolvedAdViewGroup
import com.naver.gfpsdk.mediation.nda.R

/**
 * 지정된 뷰를 눌러도 클릭 이벤트가 발생하도록 구성된 [PlayerControlsView]
 */
@SuppressLint("ViewConstructor")
internal class ClickableVideoControlView private constructor(
    context: Context,
    @LayoutRes layoutResId: Int
) : PlayerControlsView(
    context = context,
    layoutId = layoutResId
) {
    /**
     * [View.OnClickListener]
     * 지정된 뷰를 눌러도 클릭 이벤트가 발생함
     */
    override fun onClick(v: View?) {
        // Sends the same Click event no matter which view v was pressed, including null.
        dispatchEvent(PlayerEvent.Click)
    }

    /**
     * Each create call builds a new view from the fixed layout resource.
     */
    internal class ClickableVideoControlViewFactory : Factory {
        @LayoutRes
        private val layoutResId = R.layout.gfp__ad__out_stream_video_control_view_for_clickable
        override fun create(context: Context): ResolvedAdViewGroup {
            return ClickableVideoControlView(
                context = context,
                layoutResId = layoutResId
            )
        }
    }
}
