// Stand-in for the base library's RuntimeExecutionException (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

/** Thrown by {@link Deferred#getResult()} for a failed task; the cause is the task's failure. */
public class RuntimeExecutionException extends RuntimeException {

    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
