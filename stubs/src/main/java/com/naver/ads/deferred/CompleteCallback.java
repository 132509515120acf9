// Stand-in for the base library's CompleteCallback (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

public interface CompleteCallback<TResult> {
    void onComplete(Deferred<TResult> deferred);
}
