/*
 * Declares the contract for a non-linear ad view: it is set up with its ad info and a container,
 * shown in an INNER or OUTER container, closed, and reports clicks through a listener that gets an
 * event tracker and network id.
 */
package com.naver.gfpsdk;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.internal.NonProgressEventTracker;

public interface GfpNonLinearAdView {

    void init(@NonNull NonLinearAdInfo nonLinearAdInfo);

    void setAdContainer(FrameLayout frameLayout);

    void show(ContainerType type);

    void close();

    NonLinearAdInfo getAdInfo();

    NonLinearViewStatusType getViewStatusType();

    void setNonLinearClickListener(@NonNull NonLinearClickListener listener);

    @FunctionalInterface
    interface NonLinearClickListener {
        void onClicked(@NonNull NonProgressEventTracker nonProgressEventTracker, String networkId);
    }

    enum ContainerType{
        INNER,
        OUTER;

        /**
         * Builds a new array on each call, listing INNER before OUTER.
         */
        public static ContainerType[] getAll() {
            return new ContainerType[]{INNER, OUTER};
        }
    }
}
