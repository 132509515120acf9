// Stand-in for the base library's MultiTaskHandler (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

/**
 * Counts down [taskCount] tasks: [onAllTasksCompleted] once all completed, or [onCompletedByError]
 * at the first failure. Either is called once; later reports are ignored.
 */
abstract class MultiTaskHandler(private val taskCount: Int) {

    private var completed = 0
    private var finished = false

    abstract fun onAllTasksCompleted()

    abstract fun onCompletedByError(errorMessage: String)

    fun taskCompleted() {
        synchronized(this) {
            if (finished) return
            completed++
            if (completed < taskCount) return
            finished = true
        }
        onAllTasksCompleted()
    }

    fun taskFailed(errorMessage: String) {
        synchronized(this) {
            if (finished) return
            finished = true
        }
        onCompletedByError(errorMessage)
    }
}
