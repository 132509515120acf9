/*
 * Opens a debugger screen for the cached ad files of one ad unit. start, which runs only when
 * GfpAdDebugger.isEnabled() is true, writes the ad unit id and an optional target file name into
 * Intent extras. setupFragment reads both back and builds a DebugCacheFragment in the fragment
 * container.
 */
package com.naver.gfpsdk.internal.debugger.ui.cachedads

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.ActivityContextHelper
import com.naver.gfpsdk.internal.DebugCacheFragment
import com.naver.gfpsdk.internal.DebuggerActivity

/**
 * 광고 캐시 파일 상세를 보여주는 Activity
 * 사용자는 [start] 메소드를 사용하여 [DebugCacheFragment] 포함된 [GfpAdDebuggerCachedAdDetailActivity] 실행할 수 있습니다.
 */
internal class GfpAdDebuggerCachedAdDetailActivity : DebuggerActivity() {

    companion object {
        const val EXTRA_AD_UNIT_ID = "AD_UNIT_ID"
        const val EXTRA_TARGET_FILE_NAME = "TARGET_FILE_NAME"

        fun start(
            context: Context,
            adUnitId: String,
            targetFileName: String? = null
        ) {
            if (GfpAdDebugger.isEnabled()) {
                val intent = Intent(context, GfpAdDebuggerCachedAdDetailActivity::class.java)
                intent.putExtra(EXTRA_AD_UNIT_ID, adUnitId)
                // The file name extra is written only when it is non-null, so a missing name reads
                // back as null in setupFragment.
                targetFileName?.let { intent.putExtra(EXTRA_TARGET_FILE_NAME, it) }
                ActivityContextHelper.startActivityFromContext(context, intent)
            }
        }
    }

    override fun setupFragment(savedInstanceState: Bundle?) {
        // getStringExtra returns a nullable value, even though start always requires a non-null ad
        // unit id.
        val adUnitId = intent.getStringExtra(EXTRA_AD_UNIT_ID)
        // This is null when start was called without a target file name.
        val targetFileName = intent.getStringExtra(EXTRA_TARGET_FILE_NAME)

        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.gfp__ad__debugger_fragment_container,
                DebugCacheFragment(adUnitId, targetFileName)
            )
            .commit()
    }
}
