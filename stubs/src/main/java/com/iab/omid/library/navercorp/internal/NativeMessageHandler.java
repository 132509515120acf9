// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.internal;

import android.net.Uri;

import com.iab.omid.library.navercorp.adsession.InternalAdSession;

/** Takes "omid-native" messages of the page-side script and records them on every started session. */
public final class NativeMessageHandler {
    private NativeMessageHandler() {
    }

    public static void handleUri(Uri uri) {
        for (InternalAdSession adSession : AdSessionRegistry.getInstance().getAdSessions()) {
            adSession.recordEvent("nativeMessage " + uri);
        }
    }
}
