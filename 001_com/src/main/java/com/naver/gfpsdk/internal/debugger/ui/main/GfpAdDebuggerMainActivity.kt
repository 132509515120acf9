/*
 * Opens the main debugger screen. open first checks that the debugger is enabled. It then launches
 * the screen directly or, in a release build that was activated from code, shows a confirmation
 * dialog first. launch picks which ad call to show, falling back to the newest stored event, and
 * passes its id as an extra that setupFragment hands to DebuggerMainFragment. onDestroy calls
 * AdDebuggerEventStore.clearSnapshot() when this screen is destroyed.
 */
package com.naver.gfpsdk.internal.debugger.ui.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.naver.ads.NasLogger
import com.naver.gfpsdk.Gfp
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.ActivityContextHelper
import com.naver.gfpsdk.internal.AdDebuggerEventStore
import com.naver.gfpsdk.internal.DebuggerActivity
import com.naver.gfpsdk.internal.DebuggerMainFragment

/**
 * Ad Debugger의 메인 화면을 보여주는 Activity입니다.
 * Ad Debugger UI를 엽니다. 개발 및 테스트용으로만 사용해야 합니다.
 */
open class GfpAdDebuggerMainActivity : DebuggerActivity() {

    companion object {
        const val TAG = "GfpAdDebuggerMainActivity"
        const val EXTRA_EVENT_ID = "EVENT_ID"
        /**
         * Ad Debugger 메인화면을 엽니다.
         *
         * @param context 액티비티 컨텍스트
         * @param mayEventId 특정 광고 호출 이벤트 ID를 전달하면 해당 이벤트를 보여줍니다. null이면 가장 최근 광고 호출 이벤트를 사용합니다.
         */
        fun open(context: Context, mayEventId: String? = null) {
            // Any Throwable raised while checking state, showing the dialog or starting the
            // activity is logged at debug level instead of being passed to the caller.
            try {
                if (GfpAdDebugger.isEnabled()) {
                    // The warning appears only when both conditions hold. Any non-release build,
                    // or a release build enabled some other way, launches straight away.
                    if (Gfp.Build.RELEASE &&
                        GfpAdDebugger.activationSource == GfpAdDebugger.ActivationSource.CODE) {
                        showReleaseWarning(context, mayEventId)
                    } else {
                        launch(context, mayEventId)
                    }
                } else {
                    NasLogger.i(TAG, "Ad Debugger is disabled. To use it, call AdDebugger.enable().")
                }
            } catch (throwable: Throwable) {
                NasLogger.d(TAG, "failed to open Ad Debugger: %s", throwable)
            }
        }

        fun launch(context: Context, mayEventId: String?) {
            // For example, with stored events at timeMillis 100 and 250, the event at 250 supplies
            // its adCallId. With no stored events the id stays null.
            val eventId = mayEventId ?:
                    AdDebuggerEventStore.getAllAdCallEvents().maxByOrNull { it.timeMillis }?.adCallId

            val intent = Intent(context, GfpAdDebuggerMainActivity::class.java)
            intent.putExtra(EXTRA_EVENT_ID, eventId)
            ActivityContextHelper.startActivityFromContext(context, intent)
        }

        fun showReleaseWarning(context: Context, mayEventId: String?) {
            val activity = ActivityContextHelper.findActivity(context)

            // The dialog needs a live Activity that is not finishing. Without one, the screen
            // launches with no warning.
            if (activity != null && !activity.isFinishing) {
                AlertDialog.Builder(activity)
                    .setTitle("Warning")
                    .setMessage("AdDebugger is enabled in a RELEASE build. This is intended for development only.")
                    .setPositiveButton("Continue") { _, _ ->
                        launch(context, mayEventId)
                    }
                    .setNegativeButton("Cancel", null) // do nothing
                    .show()
            } else {
                launch(context, mayEventId)
            }
        }
    }

    override fun setupFragment(savedInstanceState: Bundle?) {
        val targetAdCallId = intent.getStringExtra(EXTRA_EVENT_ID)
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.gfp__ad__debugger_fragment_container,
                DebuggerMainFragment(targetAdCallId)
            )
            .commit()

    }

    override fun onDestroy() {
        super.onDestroy()
        AdDebuggerEventStore.clearSnapshot()
    }
}
