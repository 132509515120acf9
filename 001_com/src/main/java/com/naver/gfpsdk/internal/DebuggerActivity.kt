/*
 * Hosts a debugger screen by wrapping the base context for night mode, inflating a host layout
 * padded for the system bars, then letting subclasses add their fragment.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.naver.gfpsdk.R

open class DebuggerActivity : FragmentActivity() {

    public override fun attachBaseContext(newBase: Context) {
        // Wrapping here means later resource lookups go through the night-mode context.
        super.attachBaseContext(ActivityContextHelper.createNightModeContext(newBase))
    }

    @SuppressLint("InflateParams")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView = layoutInflater.inflate(R.layout.gfp__ad__debugger_fragment_host_activity, null)
        SystemBarInsets.setSystemBarPadding(contentView)
        setContentView(contentView)
        // Runs after setContentView, so subclasses find the host layout in place; the default does
        // nothing.
        setupFragment(savedInstanceState)
    }

    open fun setupFragment(savedInstanceState: Bundle?) {}
}
