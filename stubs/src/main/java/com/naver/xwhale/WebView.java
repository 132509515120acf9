// Plain stand-in for an outside web view (com.naver.xwhale.WebView), a View that is not an android.webkit.WebView: written from the callers in this project.
package com.naver.xwhale;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the JavaScript interfaces added to it. It runs no page and no script: a script's result
 * is always "null", delivered on the main thread.
 */
public class WebView extends FrameLayout {
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        if (resultCallback != null) {
            mainHandler.post(() -> resultCallback.onReceiveValue("null"));
        }
    }
}
