package com.naver.gfpsdk.mediation

import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.ResolvedTheme

/**
 * GFP SDK provides you to change options of each providers.
 */
class NdaProviderOptions(
    @Deprecated(
        message = "Use GfpSdk.getSdkProperties().theme instead",
        replaceWith = ReplaceWith("GfpSdk.getSdkProperties().theme")
    )
    val theme: GfpTheme,
    val outStreamVideoCacheSizeMb: Int,
) : GfpProviderOptions {
    /**
     * The instance lookup in the companion finds these options by this type.
     */
    override fun getProviderType(): ProviderType =
        ProviderType.NDA

    class Builder {
        /**
         * The light theme is used unless setTheme is called.
         */
        private var theme: GfpTheme = ResolvedTheme.LIGHT
        /**
         * -1 remains when setOutStreamVideoCacheSizeMb is never called; neither the setter nor
         * build checks the value.
         */
        private var outStreamVideoCacheSizeMb: Int = -1

        @Deprecated(
            message = "Use GfpSdk.getSdkProperties().buildUpon().theme() instead",
            replaceWith = ReplaceWith("GfpSdk.getSdkProperties().buildUpon().theme()")
        )
        fun setTheme(theme: GfpTheme): Builder {
            this.theme = theme
            return this
        }

        /**
         * Set size for out-stream video cache. this is optional.
         *
         * @param cacheSizeMb size of the cache in megabytes
         * @return {@link Builder} to set other properties
         */
        fun setOutStreamVideoCacheSizeMb(cacheSizeMb: Int): Builder {
            this.outStreamVideoCacheSizeMb = cacheSizeMb
            return this
        }

        /**
         * Generate NdaProviderOptions.
         *
         * @return {@link NdaProviderOptions}
         */
        fun build(): NdaProviderOptions {
            return NdaProviderOptions(theme, outStreamVideoCacheSizeMb)
        }
    }

    /**
     * instance is null when no options are registered for NDA; the cast throws ClassCastException
     * if options of another class are registered under NDA.
     */
    companion object {
        /**
         * get current instance.
         *
         * @return NdaProviderOptions or null.
         */
        @JvmStatic
        val instance: NdaProviderOptions?
            get() = GfpSdk.getSdkProperties().findProviderOptions(ProviderType.NDA) as NdaProviderOptions?
    }
}
