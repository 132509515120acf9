/*
 * Opens a debugger screen for one ad event. The companion's start puts the event id into an Intent
 * extra, but only when GfpAdDebugger.isEnabled() returns true. setupFragment reads that same extra
 * back and places an AdDebuggerPagerFragment built from it into the fragment container.
 */
package com.naver.gfpsdk.internal.debugger.ui.adlogs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.AdDebuggerPagerFragment
import com.naver.gfpsdk.internal.ActivityContextHelper
import com.naver.gfpsdk.internal.DebuggerActivity

/**
 * 특정 광고 호출에 대한 EventLog를 상세하게 보여주는 Activity
 * 사용자는 [start] 메소드를 사용하여 [AdDebuggerPagerFragment]를 포함한 [GfpAdDebuggerAdLogActivity]를 실행할 수 있습니다.
 *
 * @see AdDebuggerPagerFragment
 */
open class GfpAdDebuggerAdLogActivity : DebuggerActivity() {

    companion object {
        const val EXTRA_EVENT_ID = "EVENT_ID"

        /** [GfpAdDebuggerAdLogActivity]를 시작해주는 메소드 */
        fun start(context: Context, eventId: String?) {
            // When the debugger is disabled the call does nothing, and no Intent is built or
            // started.
            if (GfpAdDebugger.isEnabled()) {
                val intent = Intent(context, GfpAdDebuggerAdLogActivity::class.java)
                intent.putExtra(EXTRA_EVENT_ID, eventId)
                ActivityContextHelper.startActivityFromContext(context, intent)
            }
        }
    }

    override fun setupFragment(savedInstanceState: Bundle?) {
        // This can be null if start was given a null eventId or the extra is absent, and it is
        // passed to the fragment unchanged.
        val actionId = intent.getStringExtra(EXTRA_EVENT_ID)
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.gfp__ad__debugger_fragment_container,
                AdDebuggerPagerFragment(actionId)
            )
            .commit()
    }
}
