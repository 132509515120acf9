/*
 * Options for banner loading, built through a Builder whose defaults are the FIXED layout type, no
 * host param, and background observing turned off. The private constructor copies the builder's
 * fields, so changing the builder after build() does not affect options that are already built.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;

public class GfpBannerAdOptions {

    @NonNull
    public final BannerViewLayoutType bannerViewLayoutType;

    /**
     * May be null, since the builder default is null.
     */
    public final HostParam hostParam;

    public final boolean activateObservingOnBackground;

    private GfpBannerAdOptions(@NonNull Builder builder) {
        this.bannerViewLayoutType = builder.bannerViewLayoutType;
        this.hostParam = builder.hostParam;
        this.activateObservingOnBackground = builder.activateObservingOnBackground;
    }

    @NonNull
    public BannerViewLayoutType getBannerViewLayoutType() {
        return bannerViewLayoutType;
    }

    public HostParam getHostParam() {
        return hostParam;
    }

    public boolean isActivateObservingOnBackground() {
        return activateObservingOnBackground;
    }

    public final static class Builder {
        public BannerViewLayoutType bannerViewLayoutType = BannerViewLayoutType.FIXED;
        public HostParam hostParam = null;
        /**
         * Off by default; the built options report it through isActivateObservingOnBackground.
         */
        public boolean activateObservingOnBackground = false;

        public Builder setBannerViewLayoutType(BannerViewLayoutType bannerViewLayoutType) {
            this.bannerViewLayoutType = bannerViewLayoutType;
            return this;
        }

        public Builder setHostParam(HostParam hostParam) {
            this.hostParam = hostParam;
            return this;
        }

        public Builder setActivateObservingOnBackground(boolean activateObservingOnBackground) {
            this.activateObservingOnBackground = activateObservingOnBackground;
            return this;
        }

        public GfpBannerAdOptions build() {
            return new GfpBannerAdOptions(this);
        }
    }


}
