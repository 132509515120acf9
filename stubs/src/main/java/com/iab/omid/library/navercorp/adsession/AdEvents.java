// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.adsession;

import com.iab.omid.library.navercorp.adsession.media.VastProperties;

public final class AdEvents {
    private final InternalAdSession adSession;

    private AdEvents(InternalAdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (!(adSession instanceof InternalAdSession)) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents((InternalAdSession) adSession);
    }

    public void loaded() {
        adSession.recordEvent("loaded");
    }

    public void loaded(VastProperties vastProperties) {
        adSession.recordEvent("loaded " + vastProperties);
    }

    /**
     * Records every call; the real SDK requires a started session with a native impression owner.
     */
    public void impressionOccurred() {
        adSession.recordEvent("impressionOccurred");
    }
}
