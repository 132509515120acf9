/*
 * Carries retry and cancel signals for the reward callback from an Activity to a listener through
 * broadcasts. A sender calls broadcastAction with one of the two action constants and a channel
 * id. The id travels as an extra, and the intent is limited to the application's own package. A
 * receiver built with the same channel id is attached through registerReceiver with its
 * intentFilter. onReceive drops intents for other channels and maps each matching action to one
 * listener method.
 */
package com.naver.gfpsdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.VisibleForTesting
import com.naver.ads.Nas
import com.naver.ads.NasLogger

class NdaRewardCallbackBroadcastReceiver(
    private val listener: NdaRewardCallbackListener,
    private val receiveChannelId: String = ""
) : BroadcastReceiver() {

    internal var intentFilter = IntentFilter().apply {
        addAction(ACTION_NDA_REWARD_CALLBACK_RETRY)
        addAction(ACTION_NDA_REWARD_CALLBACK_CANCEL)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or one tagged with another channel id is ignored, so receivers on
        // different channels don't react to each other's broadcasts.
        if (intent == null || !checkReceiveChannelId(intent)) {
            return
        }

        when (intent.action) {
            ACTION_NDA_REWARD_CALLBACK_RETRY -> {
                listener.onNdaRewardCallbackRetry()
            }
            ACTION_NDA_REWARD_CALLBACK_CANCEL -> {
                listener.onNdaRewardCallbackCancel()
            }
            else -> {
                NasLogger.d("NdaRewardCallbackBroadcastReceiver", "No target action - ${intent.action}")
            }
        }
    }

    @VisibleForTesting
    internal fun checkReceiveChannelId(intent: Intent): Boolean {
        // An intent without the extra yields null from getStringExtra, which never equals the
        // non-null receiveChannelId, so it is rejected.
        return receiveChannelId == intent.getStringExtra(KEY_RECEIVE_CHANNEL)
    }

    companion object {
        @VisibleForTesting
        internal const val KEY_RECEIVE_CHANNEL = "NDA_REWARD_CALLBACK_KEY"
        const val ACTION_NDA_REWARD_CALLBACK_RETRY = "com.naver.gfpsdk.nda.reward.callback.retry"
        const val ACTION_NDA_REWARD_CALLBACK_CANCEL = "com.naver.gfpsdk.nda.reward.callback.cancel"

        fun broadcastAction(activity: Activity, action: String, receiveChannelId: String) {
            val intent = Intent(action).apply {
                putExtra(KEY_RECEIVE_CHANNEL, receiveChannelId)
                setPackage( Nas.getApplicationProperties().packageName)
            }

            activity.sendBroadcast(intent)
        }

        @SuppressLint("UnspecifiedRegisterReceiverFlag")
        fun registerReceiver(activity: Activity, receiver: NdaRewardCallbackBroadcastReceiver) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the receiver is registered as not exported, so broadcasts from other
                // apps can't reach it; older versions use the plain overload.
                activity.registerReceiver(receiver, receiver.intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                activity.registerReceiver(receiver, receiver.intentFilter)
            }
        }
    }
}
