// Stand-in for the base library's CancellationTokenSource (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

public class CancellationTokenSource {

    private final CancellationToken token = new CancellationToken();

    public CancellationToken getToken() {
        return token;
    }

    public void cancel() {
        token.cancel();
    }
}
