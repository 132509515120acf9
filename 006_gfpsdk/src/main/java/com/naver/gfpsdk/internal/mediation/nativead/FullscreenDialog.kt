/*
 * Shows a RewardVideoPreventLeaveView as a themed, cancelable dialog whose negative button
 * dismisses it. The view is made transparent in onCreate, and show() then starts its fade-in.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.naver.gfpsdk.mediation.nda.R

class FullscreenDialog(context: Context) : Dialog(context, R.style.FullscreenDialogTheme) {

    internal val preventLeaveView = RewardVideoPreventLeaveView(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(preventLeaveView)
        setCancelable(true)

        preventLeaveView.setNegativeClickListener {
            dismiss()
        }
        // Dialog.show() runs onCreate on the first show, so this zero alpha is set before the
        // fade-in called from show() starts.
        preventLeaveView.alpha = 0f
    }

    fun setOnCloseClickListener(listener: View.OnClickListener) {
        preventLeaveView.setOnClickListener(listener)
    }

    override fun show() {
        super.show()
        preventLeaveView.startFadeInAnimation()
    }

}
