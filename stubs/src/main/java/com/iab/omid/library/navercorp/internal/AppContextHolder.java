// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.internal;

import android.content.Context;

/** The application context given to {@code Omid.activate}. */
public final class AppContextHolder {
    private static final AppContextHolder INSTANCE = new AppContextHolder();

    private Context context;

    private AppContextHolder() {
    }

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
