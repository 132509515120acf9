/*
 * Callback pair reporting whether Audience Network SDK initialization succeeded or failed.
 */
package com.naver.gfpsdk.provider

interface FanInitializedListener {

    fun onInitializeSuccess()

    fun onInitializeError(message: String)
}
