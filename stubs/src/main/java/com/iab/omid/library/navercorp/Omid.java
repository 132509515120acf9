// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp;

import android.content.Context;

import com.iab.omid.library.navercorp.internal.AppContextHolder;

public final class Omid {
    private static volatile boolean active = false;

    private Omid() {
    }

    public static void activate(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        // Only keeps the context and a flag; the real SDK initializes much more.
        AppContextHolder.getInstance().setContext(applicationContext.getApplicationContext());
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
