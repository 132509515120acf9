// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.attestation;

import android.content.Context;

import com.iab.omid.library.navercorp.Omid;

/** Enabled once OMID is active. */
public final class AttestationChecker {
    private static final AttestationChecker INSTANCE = new AttestationChecker();

    private AttestationChecker() {
    }

    public static AttestationChecker getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return Omid.isActive();
    }
}
