package com.naver.gfpsdk;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A non-linear ad view that can be placed in an optional outer FrameLayout and styled through
 * RemindTextAdViewAttributes.
 */
public interface BaseRemindTextAdView extends GfpNonLinearAdView {
    void setOuterRemindTextAdViewContainer(@Nullable FrameLayout outerContainer);

    void setRemindTextAdViewAttributes(@NonNull RemindTextAdViewAttributes remindTextAdViewAttributes);
}
