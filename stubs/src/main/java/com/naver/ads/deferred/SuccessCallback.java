// Stand-in for the base library's SuccessCallback (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

public interface SuccessCallback<TResult> {
    void onSuccess(TResult result);
}
