/*
 * Copies text to the system clipboard as a labeled plain-text clip.
 */
package com.naver.gfpsdk.internal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 *  클립보드 복사 헬퍼
 */
internal object ClipboardHelper {

    fun copyToClipboard(context: Context, text: CharSequence?, label: String = "text copied to clipboard") {
        // If the clipboard service is unavailable, nothing is copied, and a null text becomes an
        // empty clip.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        clipboard?.setPrimaryClip(ClipData.newPlainText(label, text ?: ""))
    }
}
