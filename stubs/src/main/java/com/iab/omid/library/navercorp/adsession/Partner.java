// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.adsession;

public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }
}
