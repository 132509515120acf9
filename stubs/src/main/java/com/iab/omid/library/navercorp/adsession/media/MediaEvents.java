// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.adsession.media;

import com.iab.omid.library.navercorp.adsession.AdSession;
import com.iab.omid.library.navercorp.adsession.InternalAdSession;

public final class MediaEvents {
    private final InternalAdSession adSession;

    private MediaEvents(InternalAdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        // Unlike the real SDK, no check that the session is unstarted and owns media events
        // natively.
        if (!(adSession instanceof InternalAdSession)) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new MediaEvents((InternalAdSession) adSession);
    }

    private void record(String event) {
        adSession.recordEvent("media " + event);
    }

    public void start(float duration, float mediaPlayerVolume) {
        // No range check of duration or volume, which the real SDK validates.
        record("start " + duration + " " + mediaPlayerVolume);
    }

    public void firstQuartile() {
        record("firstQuartile");
    }

    public void midpoint() {
        record("midpoint");
    }

    public void thirdQuartile() {
        record("thirdQuartile");
    }

    public void complete() {
        record("complete");
    }

    public void pause() {
        record("pause");
    }

    public void resume() {
        record("resume");
    }

    public void bufferStart() {
        record("bufferStart");
    }

    public void bufferFinish() {
        record("bufferFinish");
    }

    public void skipped() {
        record("skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        record("volumeChange " + mediaPlayerVolume);
    }

    public void playerStateChange(PlayerState playerState) {
        record("playerStateChange " + playerState);
    }

    public void adUserInteraction(InteractionType interactionType) {
        record("adUserInteraction " + interactionType);
    }
}
