// Stand-in for the base library's CallerState (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

enum class CallerState {
    /** Not started yet. */
    IDLE,
    /** The request is under way. */
    RUNNING,
    /** Done: the response or the failure has been delivered. */
    FINISHED,
}
