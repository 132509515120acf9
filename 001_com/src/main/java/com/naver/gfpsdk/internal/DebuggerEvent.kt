package com.naver.gfpsdk.internal

/**
 * Device Debugger 진단 이벤트입니다.
 *
 * @property json 직렬화된 페이로드(JSON 문자열)
 */
internal data class DebuggerEvent(
    val timeMillis: Long,
    val type: InitializationState,
    val json: String,
    val isError: Boolean = false,
)
