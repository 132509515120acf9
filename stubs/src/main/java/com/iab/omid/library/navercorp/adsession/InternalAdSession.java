// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.adsession;

import android.view.View;

import com.iab.omid.library.navercorp.internal.AdSessionRegistry;
import com.iab.omid.library.navercorp.publisher.AdSessionStatePublisher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The session that {@link AdSession#createAdSession} makes. It is in the registry between start
 * and finish, and keeps what happened to it as text in {@link #getRecordedEvents()}.
 */
public class InternalAdSession extends AdSession {
    private final String adSessionId = UUID.randomUUID().toString();
    private final AdSessionConfiguration adSessionConfiguration;
    private final AdSessionContext adSessionContext;
    private final AdSessionStatePublisher sessionStatePublisher = new AdSessionStatePublisher(this);
    private final List<String> recordedEvents = Collections.synchronizedList(new ArrayList<String>());
    private WeakReference<View> adView = new WeakReference<>(null);
    private boolean started = false;
    private boolean finished = false;

    InternalAdSession(AdSessionConfiguration adSessionConfiguration, AdSessionContext adSessionContext) {
        this.adSessionConfiguration = adSessionConfiguration;
        this.adSessionContext = adSessionContext;
    }

    @Override
    public void start() {
        if (started || finished) {
            return;
        }
        started = true;
        AdSessionRegistry.getInstance().add(this);
        recordEvent("start");
    }

    @Override
    public void finish() {
        if (!started || finished) {
            return;
        }
        finished = true;
        AdSessionRegistry.getInstance().remove(this);
        recordEvent("finish");
    }

    @Override
    public void registerAdView(View adView) {
        if (finished) {
            return;
        }
        // A null view is accepted here; the real SDK throws IllegalArgumentException for it.
        this.adView = new WeakReference<>(adView);
        recordEvent("registerAdView");
    }

    @Override
    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (finished) {
            return;
        }
        // The obstruction is only recorded as text, not kept; the real SDK also rejects a null
        // view and checks detailedReason.
        recordEvent("addFriendlyObstruction " + purpose + " " + detailedReason);
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public AdSessionStatePublisher getSessionStatePublisher() {
        return sessionStatePublisher;
    }

    /** Events of this session in order, such as "start", "loaded", "impressionOccurred", "media firstQuartile". */
    public List<String> getRecordedEvents() {
        synchronized (recordedEvents) {
            return new ArrayList<>(recordedEvents);
        }
    }

    public void recordEvent(String event) {
        recordedEvents.add(event);
    }
}
