// Stand-in for the base library's ExceptionUtils (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

object ExceptionUtils {

    /** Strips wrappers of the given type off [throwable] as long as they have a cause. */
    @JvmStatic
    fun unwrapException(throwable: Throwable, wrapperClass: Class<out Throwable>): Throwable {
        var current = throwable
        while (wrapperClass.isInstance(current)) {
            current = current.cause ?: break
        }
        return current
    }
}
