/*
 * Describes an ad image by drawable, URI and scale. Width and height default to -1, and the
 * required size falls back to them unless overridden.
 */
package com.naver.gfpsdk;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.Nullable;

public interface Image {

    @Nullable
    Drawable getDrawable();

    @Nullable
    Uri getUri();

    double getScale();

    default int getWidth() {
        return -1;
    }

    default int getHeight() {
        return -1;
    }

    default int getRequiredWidth() {
        return getWidth();
    }

    default int getRequiredHeight() {
        return getHeight();
    }
}
