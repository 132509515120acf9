package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.graphics.drawable.DrawableWrapper

/**
 * Starts empty; frames swapped in by the renderer cover the playback.
 */
internal class CoverDrawable : DrawableWrapper(null)
