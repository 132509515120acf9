// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.adsession;

import android.view.View;

public abstract class AdSession {

    public static AdSession createAdSession(AdSessionConfiguration adSessionConfiguration,
                                            AdSessionContext adSessionContext) {
        // Unlike the real SDK, no error when Omid has not been activated.
        if (adSessionConfiguration == null || adSessionContext == null) {
            throw new IllegalArgumentException("Configuration and context are required");
        }
        return new InternalAdSession(adSessionConfiguration, adSessionContext);
    }

    public abstract void start();

    public abstract void finish();

    public abstract void registerAdView(View adView);

    public abstract void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason);
}
