// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.publisher;

import com.iab.omid.library.navercorp.adsession.InternalAdSession;

/** Takes the payloads that the tree walker publishes for a session and records them on it. */
public class AdSessionStatePublisher {
    private final InternalAdSession adSession;

    public AdSessionStatePublisher(InternalAdSession adSession) {
        this.adSession = adSession;
    }

    public void publishEvent(String payload, long timestamp) {
        adSession.recordEvent("publishEvent " + payload);
    }

    public void publishUpdate(String payload, long timestamp) {
        adSession.recordEvent("publishUpdate " + payload);
    }
}
