package com.naver.gfpsdk.internal

/**
 * Marks ad debugger API that is meant for the debugger screens only.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class GfpDebuggerApi
