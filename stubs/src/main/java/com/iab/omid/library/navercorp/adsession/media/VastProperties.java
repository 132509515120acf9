// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.adsession.media;

public final class VastProperties {
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean autoPlay, Position position) {
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        // A null position is accepted; the real SDK throws for it.
        return new VastProperties(autoPlay, position);
    }

    @Override
    public String toString() {
        return "VastProperties(autoPlay=" + autoPlay + ", position=" + position + ")";
    }
}
