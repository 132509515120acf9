// Stand-in for the base library's DefaultViewObserverEntry (com.naver.ads): written from the callers in this project.
package com.naver.ads.visibility;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * The visible part of one view. Written in Java so that Kotlin callers may use both
 * {@code isIntersecting} and {@code isIntersecting()}.
 */
public class DefaultViewObserverEntry implements ViewObserverEntry {
    @Nullable
    private final Rect visibleRect;
    private final double intersectingRatio;
    private final int intersectingPx;
    private final boolean intersecting;
    private final boolean fullyIntersectingCenterHorizontal;
    private final boolean fullyIntersectingCenterVertical;
    private final boolean inBackground;

    /**
     * @param visibleRect the visible part in the view's own coordinates, null when nothing shows
     * @param intersectingRatio visible area / view area, 0..1
     * @param intersectingPx visible area in pixels
     * @param intersecting whether any pixel shows
     * @param fullyIntersectingCenterHorizontal whether the view's whole width shows at its vertical centre
     * @param fullyIntersectingCenterVertical whether the view's whole height shows at its horizontal centre
     * @param inBackground whether the app was in the background
     */
    public DefaultViewObserverEntry(
        @Nullable Rect visibleRect,
        double intersectingRatio,
        int intersectingPx,
        boolean intersecting,
        boolean fullyIntersectingCenterHorizontal,
        boolean fullyIntersectingCenterVertical,
        boolean inBackground
    ) {
        this.visibleRect = visibleRect;
        this.intersectingRatio = intersectingRatio;
        this.intersectingPx = intersectingPx;
        this.intersecting = intersecting;
        this.fullyIntersectingCenterHorizontal = fullyIntersectingCenterHorizontal;
        this.fullyIntersectingCenterVertical = fullyIntersectingCenterVertical;
        this.inBackground = inBackground;
    }

    @Nullable
    public Rect getVisibleRect() {
        return visibleRect;
    }

    public double getIntersectingRatio() {
        return intersectingRatio;
    }

    public int getIntersectingPx() {
        return intersectingPx;
    }

    public boolean isIntersecting() {
        return intersecting;
    }

    public boolean isFullyIntersectingCenterHorizontal() {
        return fullyIntersectingCenterHorizontal;
    }

    public boolean isFullyIntersectingCenterVertical() {
        return fullyIntersectingCenterVertical;
    }

    public boolean getInBackground() {
        return inBackground;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultViewObserverEntry)) return false;
        DefaultViewObserverEntry that = (DefaultViewObserverEntry) o;
        return Double.compare(intersectingRatio, that.intersectingRatio) == 0
            && intersectingPx == that.intersectingPx
            && intersecting == that.intersecting
            && fullyIntersectingCenterHorizontal == that.fullyIntersectingCenterHorizontal
            && fullyIntersectingCenterVertical == that.fullyIntersectingCenterVertical
            && inBackground == that.inBackground
            && Objects.equals(visibleRect, that.visibleRect);
    }

    @Override
    public int hashCode() {
        return Objects.hash(visibleRect, intersectingRatio, intersectingPx, intersecting,
            fullyIntersectingCenterHorizontal, fullyIntersectingCenterVertical, inBackground);
    }

    @Override
    public String toString() {
        return "DefaultViewObserverEntry(visibleRect=" + visibleRect + ", intersectingRatio=" + intersectingRatio
            + ", intersectingPx=" + intersectingPx + ", isIntersecting=" + intersecting
            + ", isFullyIntersectingCenterHorizontal=" + fullyIntersectingCenterHorizontal
            + ", isFullyIntersectingCenterVertical=" + fullyIntersectingCenterVertical
            + ", inBackground=" + inBackground + ")";
    }
}
