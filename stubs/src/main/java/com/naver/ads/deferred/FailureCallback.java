// Stand-in for the base library's FailureCallback (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

public interface FailureCallback {
    void onFailure(Exception exception);
}
