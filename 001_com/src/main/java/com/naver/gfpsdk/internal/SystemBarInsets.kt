package com.naver.gfpsdk.internal

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/**
 * Window Inset이 적용되는 레이아웃의 패딩을 시스템 바에 맞춰 자동으로 조정합니다.
 */
internal object SystemBarInsets {

    /**
     * 상태 바와 네비게이션 바 영역만큼 View의 상하 패딩을 조정합니다.
     */
    fun setSystemBarPadding(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // This replaces the existing top and bottom padding and leaves left and right padding
            // unchanged.
            v.updatePadding(top = insets.top, bottom = insets.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
    }
}
