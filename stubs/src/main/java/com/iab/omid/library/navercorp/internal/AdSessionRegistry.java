// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.internal;

import com.iab.omid.library.navercorp.adsession.InternalAdSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** The sessions that are started and not yet finished. */
public final class AdSessionRegistry {
    private static final AdSessionRegistry INSTANCE = new AdSessionRegistry();

    private final Collection<InternalAdSession> adSessions = new ArrayList<>();

    private AdSessionRegistry() {
    }

    public static AdSessionRegistry getInstance() {
        return INSTANCE;
    }

    public Collection<InternalAdSession> getAdSessions() {
        synchronized (adSessions) {
            return Collections.unmodifiableCollection(new ArrayList<>(adSessions));
        }
    }

    public void add(InternalAdSession adSession) {
        synchronized (adSessions) {
            adSessions.add(adSession);
        }
    }

    public void remove(InternalAdSession adSession) {
        synchronized (adSessions) {
            adSessions.remove(adSession);
        }
    }
}
