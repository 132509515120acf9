// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Shows the ad's cover image once the native ad is registered with it. */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
