/*
 * Immutable video settings for native ads: the autoplay policy source, back buffer length, overlay
 * view factory, bitrate cap, QoE tracking info and whether the last frame serves as thumbnail.
 * Builder copies an existing options object, changes chosen fields and yields a fresh one through
 * build, while newBuilder starts that path from the current values. Autoplay is read through
 * AutoPlayBehaviorProvider: fixed behaviors return themselves, while AutoPlayBehaviorHolder lets
 * the behavior change at runtime and notifies weakly held listeners.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.video.player.ResolvedAdViewGroup
import com.naver.gfpsdk.mediation.QoeTrackingInfo
import java.util.Collections
import java.util.WeakHashMap

data class NativeVideoOptions @JvmOverloads constructor(
    val autoPlayBehaviorProvider: AutoPlayBehaviorProvider = AutoPlayBehavior.Always(),
    val backBufferDurationMillis: Int = DEFAULT_BACK_BUFFER_DURATION_MILLIS,
    val adOverlayViewFactory: ResolvedAdViewGroup.Factory? = null,
    val maxBitrateKbps: Int = DEFAULT_MAX_BITRATE_KBPS,
    val qoeTrackingInfo: QoeTrackingInfo? = null,
    val useLastFrameAsThumbnail: Boolean = false
) {
    /**
     * Copies all six fields, so the returned builder changes only what its setters touch and this
     * instance stays as it is.
     */
    fun newBuilder() = Builder(this)

    /**
     * Overrides the data class text to list all six properties under the GfpNativeVideoOptions
     * label.
     */
    override fun toString(): String =
        "GfpNativeVideoOptions(autoPlayBehaviorProvider=" + autoPlayBehaviorProvider +
            ", backBufferDurationMillis=" + backBufferDurationMillis +
            ", adOverlayViewFactory=" + adOverlayViewFactory +
            ", maxBitrateKbps=" + maxBitrateKbps +
            ", qoeTrackingInfo=" + qoeTrackingInfo +
            ", useLastFrameAsThumbnail=" + useLastFrameAsThumbnail + ')'

    fun interface AutoPlayBehaviorProvider {
        fun getBehavior(): AutoPlayBehavior
    }

    enum class BackgroundBehavior {
        USE_PAUSE_RESUME,
        USE_SUSPEND_RESTORE
    }

    /**
     * getBehavior returns this, so a fixed behavior can be passed wherever a provider is expected.
     */
    sealed interface AutoPlayBehavior : AutoPlayBehaviorProvider {
        override fun getBehavior(): AutoPlayBehavior = this

        /**
         * Only Always and OnlyWifi carry a BackgroundBehavior; Never has none.
         */
        sealed interface LeftApplicationAware : AutoPlayBehavior {
            val leftApplicationBehavior: BackgroundBehavior
        }

        object Never : AutoPlayBehavior

        /**
         * Being a data class, two Always values with the same background behavior are equal, which
         * the holder's change check depends on.
         */
        data class Always(
            override val leftApplicationBehavior: BackgroundBehavior = BackgroundBehavior.USE_SUSPEND_RESTORE,
        ) : LeftApplicationAware

        data class OnlyWifi(
            override val leftApplicationBehavior: BackgroundBehavior = BackgroundBehavior.USE_SUSPEND_RESTORE,
        ) : LeftApplicationAware
    }

    class AutoPlayBehaviorHolder(initialResolvedAutoPlayBehavior: AutoPlayBehavior) : AutoPlayBehaviorProvider {
        private var behavior: AutoPlayBehavior = initialResolvedAutoPlayBehavior
        /**
         * The WeakHashMap-backed set holds listeners weakly, so one no longer referenced elsewhere
         * can vanish without removeCallback, and adding the same listener twice keeps one entry.
         */
        private val callbacks = Collections.newSetFromMap(WeakHashMap<OnBehaviorChangedListener, Boolean>())

        override fun getBehavior(): AutoPlayBehavior = behavior

        fun updateBehavior(newResolvedAutoPlayBehavior: AutoPlayBehavior) {
            // Compares with equals: Always(USE_SUSPEND_RESTORE) replaced by an equal value
            // notifies nobody, while Always(USE_PAUSE_RESUME) notifies every listener with old and
            // new.
            if (behavior != newResolvedAutoPlayBehavior) {
                val old = behavior
                // Assigned before notifying, so a listener that calls getBehavior already sees the
                // new value.
                behavior = newResolvedAutoPlayBehavior
                callbacks.forEach { callback -> callback.onBehaviorChanged(old, newResolvedAutoPlayBehavior) }
            }
        }

        fun addCallback(callback: OnBehaviorChangedListener) {
            callbacks.add(callback)
        }

        fun removeCallback(callback: OnBehaviorChangedListener) {
            callbacks.remove(callback)
        }

        fun interface OnBehaviorChangedListener {
            fun onBehaviorChanged(old: AutoPlayBehavior, new: AutoPlayBehavior)
        }
    }

    class Builder {
        private var autoPlayBehaviorProvider: AutoPlayBehaviorProvider
        private var backBufferDurationMillis: Int
        private var adOverlayViewFactory: ResolvedAdViewGroup.Factory?
        private var maxBitrateKbps: Int
        private var qoeTrackingInfo: QoeTrackingInfo?
        private var useLastFrameAsThumbnail: Boolean

        /**
         * Starts from the defaults: Always with USE_SUSPEND_RESTORE, 100 ms back buffer, 800 kbps,
         * no overlay factory or QoE info, last-frame thumbnail off.
         */
        constructor()
            : this(NativeVideoOptions())

        constructor(videoOptions: NativeVideoOptions) {
            autoPlayBehaviorProvider = videoOptions.autoPlayBehaviorProvider
            backBufferDurationMillis = videoOptions.backBufferDurationMillis
            adOverlayViewFactory = videoOptions.adOverlayViewFactory
            maxBitrateKbps = videoOptions.maxBitrateKbps
            qoeTrackingInfo = videoOptions.qoeTrackingInfo
            useLastFrameAsThumbnail = videoOptions.useLastFrameAsThumbnail
        }

        fun setAutoPlayBehaviorProvider(autoPlayBehaviorProvider: AutoPlayBehaviorProvider) =
            apply { this.autoPlayBehaviorProvider = autoPlayBehaviorProvider }

        fun setBackBufferDurationMillis(backBufferDurationMillis: Int) =
            apply { this.backBufferDurationMillis = backBufferDurationMillis }

        /**
         * Takes only non-null values, so a factory once set is cleared only by a builder started
         * from options lacking one.
         */
        fun setAdOverlayViewFactory(adOverlayViewFactory: ResolvedAdViewGroup.Factory) =
            apply { this.adOverlayViewFactory = adOverlayViewFactory }

        fun setMaxBitrateKbps(maxBitrateKbps: Int) =
            apply { this.maxBitrateKbps = maxBitrateKbps }

        fun setQoeTrackingInfo(qoeTrackingInfo: QoeTrackingInfo) =
            apply { this.qoeTrackingInfo = qoeTrackingInfo }

        fun setUseLastFrameAsThumbnail(useLastFrameAsThumbnail: Boolean) =
            apply { this.useLastFrameAsThumbnail = useLastFrameAsThumbnail }

        /**
         * Reads the fields at call time, so the builder can be changed and built again without
         * touching earlier results.
         */
        fun build() = NativeVideoOptions(
            autoPlayBehaviorProvider = autoPlayBehaviorProvider,
            backBufferDurationMillis = backBufferDurationMillis,
            adOverlayViewFactory = adOverlayViewFactory,
            maxBitrateKbps = maxBitrateKbps,
            qoeTrackingInfo = qoeTrackingInfo,
            useLastFrameAsThumbnail = useLastFrameAsThumbnail,
        )
    }

    companion object {
        /**
         * Milliseconds, like the property it fills.
         */
        private const val DEFAULT_BACK_BUFFER_DURATION_MILLIS = 100
        private const val DEFAULT_MAX_BITRATE_KBPS = 800
    }
}
