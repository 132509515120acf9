package com.naver.gfpsdk;

/**
 * Where a non-linear ad view is in its life: not initialized yet, initialized, shown, or closed.
 */
public enum NonLinearViewStatusType {
    IDLE,
    INITIALIZED,
    SHOWN,
    CLOSED
}
