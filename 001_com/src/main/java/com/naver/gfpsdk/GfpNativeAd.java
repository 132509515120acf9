package com.naver.gfpsdk;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.gfpsdk.internal.AdNetwork;
import com.naver.gfpsdk.mediation.NativeAssetProvider;
import com.naver.gfpsdk.mediation.NativeNormalApi;

/**
 * Before the backing NativeNormalApi is set, GfpNativeAdImpl answers asset getters with null or
 * false and reports the ad as invalidated.
 */
public abstract class GfpNativeAd implements GfpAd, NativeAssetProvider {

    /**
     * Callback that hands a loaded GfpNativeAd to the app.
     */
    public interface OnNativeAdLoadedListener {

        void onNativeAdLoaded(GfpNativeAd nativeAd);
    }

    public abstract void destroy();

    /**
     * Returns the render type of the ad.
     *
     * @return {@link AdNetwork}
     */
    public abstract AdNetwork getRenderType();

    /**
     * Checks if the ad is invalidated.
     *
     * @return true if the ad is invalidated, otherwise false.
     */
    public abstract boolean isAdInvalidated();

    /**
     * Returns the media data of the ad.
     *
     * @return {@link GfpMediaData}
     */
    @NonNull
    public abstract GfpMediaData getMediaData();

    /**
     * Returns true if the ad assets enable custom AdChoices.
     *
     * @return <code>true</code> if the ad asset enables custom AdChoices.
     */
    public abstract boolean isCustomAdChoicesEnabled();

    /**
     * Returns {@link GfpAdChoicesData} of a native ad.
     *
     * @return {@link GfpAdChoicesData}
     */
    @Nullable
    public abstract GfpAdChoicesData getAdChoicesData();

    /**
     * Mutes the ad with the given feedback.
     *
     * @param adMuteFeedback {@link AdMuteFeedback}
     */
    public abstract void muteAd(AdMuteFeedback adMuteFeedback);

    /**
     * Registers a view as a friendly obstruction.
     *
     * @param view Friendly Obstruction View
     */
    abstract public void registerFriendlyObstructionView(View view);

    /**
     * Returns a visual key to identify ad view.
     *
     * @return {@link String}
     */
    @Nullable
    public abstract String getVisualKey();

    /**
     * Returns the {@link NativeNormalApi} backing this ad.
     *
     * @return {@link NativeNormalApi}
     */
    abstract public NativeNormalApi getNormalApi();
}
