// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp.adsession;

public enum ImpressionType {
    VIEWABLE
}
