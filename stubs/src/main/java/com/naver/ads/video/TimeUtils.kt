// Stand-in for the base library's TimeUtils (com.naver.ads.video): written from the callers in this project.
package com.naver.ads.video

object TimeUtils {
    /** "m:ss", e.g. 75000 gives "1:15"; negative times count as 0. */
    @JvmStatic
    fun convertMillisToString(millis: Long): String {
        val totalSeconds = millis.coerceAtLeast(0L) / 1000L
        return String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60)
    }
}
