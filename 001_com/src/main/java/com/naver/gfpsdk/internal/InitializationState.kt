package com.naver.gfpsdk.internal

/**
 * Kinds of SDK initialization events kept by the debugger (see [DebuggerEvent]).
 */
internal enum class InitializationState {
    INITIALIZE_REQUEST,
    INITIALIZE_SUCCESS,
    PROVIDER_STATUS_COLLECTED;

    companion object {
        /**
         * Throws IllegalArgumentException for an unknown name.
         */
        fun parse(name: String): InitializationState = valueOf(name)
    }
}
