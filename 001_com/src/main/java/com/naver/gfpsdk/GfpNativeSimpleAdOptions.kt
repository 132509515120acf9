package com.naver.gfpsdk

import androidx.annotation.IntDef

/**
 * [GfpNativeSimpleAd]에 전달할 광고 옵션입니다.
 */
class GfpNativeSimpleAdOptions(builder: Builder) {

    /**
     * The four placement values 0 to 3 are the only ones listed in AdChoicesPlacement.
     */
    companion object {
        /** 광고고지를 광고 컨테이너의 좌측 상단으로 배치합니다. */
        const val ADCHOICES_TOP_LEFT = 0

        /** 광고고지를 광고 컨테이너의 우측 상단으로 배치합니다. */
        const val ADCHOICES_TOP_RIGHT = 1

        /** 광고고지를 광고 컨테이너의 좌측 하단으로 배치합니다. */
        const val ADCHOICES_BOTTOM_LEFT = 2

        /** 광고고지를 광고 컨테이너의 우측 하단으로 배치합니다. */
        const val ADCHOICES_BOTTOM_RIGHT = 3

        /** [GfpNativeSimpleAd]의 최대 높이가 제한되지 않음을 나타냅니다. */
        const val MAX_HEIGHT_UNLIMITED = Int.MAX_VALUE

        /** [GfpNativeSimpleAdOptions.MaxHeightProvider] 구현체로, [GfpNativeSimpleAd]의 최대 높이가 제한되지 않음을 나타냅니다. */
        val MAX_HEIGHT_PROVIDER_UNLIMITED: MaxHeightProvider = MaxHeightProvider { MAX_HEIGHT_UNLIMITED }
    }

    /**
     * When theme is null, nativeTemplateOptions are handed out unchanged.
     */
    val theme = builder.theme

    /**
     * 광고고지를 광고 컨테이너의 어느 곳에 배치할지 설정합니다.
     * 기본값은 [ADCHOICES_TOP_RIGHT] 입니다.
     *
     * @see AdChoicesPlacement
     * @see GfpNativeSimpleAd.adContainer
     */
    @get:AdChoicesPlacement
    val adChoicesPlacement: Int = builder.adChoicesPlacement

    /**
     * true인 경우 광고 로딩 전에 앱이 백그라운드로 이동하여도 백그라운드 시간은 옵저빙 타이머에 영향을 미치지 않습니다.
     * true인 경우 해당 앱에서 백그라운드 시간이 옵저빙 타이머에 영향을 미치지 않음에 유의하시기 바랍니다.
     * 기본값은 false이며 효율적인 광고 추출을 위해 false를 권장합니다.
     */
    @get:JvmName("isActivateObservingOnBackground")
    val activateObservingOnBackground = builder.activateObservingOnBackground

    /**
     * true인 경우 미디어소재 형태의 광고아이템에서 광고고지를 광고 컨테이너에 배치하지 않고,
     * 광고소재의 커스텀 뷰의 모서리에 배치합니다(기본값 false).
     */
    @get:JvmName("isPlaceAdChoicesInAdViewCorner")
    val placeAdChoicesInAdViewCorner = builder.placeAdChoicesInAdViewCorner

    /**
     * 광고 컨테이너 높이의 최대 제한 값을 제공합니다.
     * 광고 내용으로 인해 광고 컨테이너가 아무리 커져도 최대 제한 값보다 큰 값으로 결정되지 않습니다.
     *
     * 예를 들어, [GfpNativeSimpleAd.adContainer] 를 LinearLayout 에 match_parent 로 외부 화면 높이를 고려하지
     * 않은 채 비율 기반으로 배치해 둔 경우, 광고 컨테이너에 처리될 뷰 구성의 특성상 비율 값에 따라 광고 컨테이너가 무한히 커질 수 있습니다.
     * 이때 적절한 값을 제공하면 광고 컨테이너의 높이가 초과되지 않습니다.
     *
     * 기본값은 [MAX_HEIGHT_PROVIDER_UNLIMITED] 입니다.
     *
     * @see GfpNativeSimpleAd.adContainer
     */
    val maxHeightProvider = builder.maxHeightProvider

    /**
     * 광고 컨테이너 높이의 최소 값을 제공합니다.
     *
     * 예를 들어, 광고 컨테이너 하단 정렬로 [GfpNativeSimpleAd.adContainer]에 만들어질 때
     * ScrollView 를 부모로 두게 하고 광고 컨테이너의 높이가 ScrollView의 높이보다 작은 경우,
     * 하단의 여백으로 인해 불필요한 영역이 발생할 수 있습니다.
     * 이러한 경우를 대비하여 최소 높이값을 제공할 수 있습니다.
     *
     * @see GfpNativeSimpleAd.adContainer
     */
    val minHeightProvider = builder.minHeightProvider

    /**
     * 광고가 로딩된 시점의 광고 컨테이너와 광고 템플릿 사이에 위치하는 배경 뷰의 배경을 설정합니다.
     * 올바른 결과를 위해 컬러코드는 반드시 8자리이고 ARGB 순으로 지정해야 합니다.
     * 기본값은 null로, 배경이 설정되어 있지 않습니다.
     */
    val backgroundStyle = builder.backgroundStyle

    /**
     * [Configuration.UI_MODE_NIGHT_YES]일 때 광고가 로딩된 시점의 광고 컨테이너와 광고 템플릿 사이에 위치하는 배경 뷰의 배경을 설정합니다.
     * 다크모드에서 [backgroundStyle]을 사용할 수 없는 경우에 사용할 수 있습니다.
     * 이 값이 null인 경우 [backgroundStyle]이 [Configuration.UI_MODE_NIGHT_YES]와 함께 사용됩니다.
     * 기본값은 null로, 배경이 설정되어 있지 않습니다.
     */
    val backgroundStyleForDarkMode = builder.backgroundStyleForDarkMode

    /**
     * Kept private so callers read it through getNativeTemplateOptions, which applies theme.
     */
    private val nativeTemplateOptions = builder.nativeTemplateOptions

    /**
     * A non-null theme overrides the theme inside nativeAdOptions. The result is a new
     * GfpNativeTemplateOptions with the same ad view factories. Null template options give null.
     * With no nativeAdOptions or no theme, the stored object is returned as is.
     */
    fun getNativeTemplateOptions(): GfpNativeTemplateOptions? {
        val options = nativeTemplateOptions ?: return null
        val nativeAdOptions = options.nativeAdOptions ?: return options
        return if (theme != null) {
            GfpNativeTemplateOptions(
                nativeAdOptions.toBuilder()
                    .setTheme(theme)
                    .build(),
                options.nativeTemplateAdViewFactories,
            )
        } else {
            options
        }
    }

    /**
     * All fields are copied into a new Builder. The template options passed on are the
     * theme-merged ones from getNativeTemplateOptions, not the raw field, so a rebuilt instance
     * already carries theme inside nativeAdOptions.
     */
    fun buildUpon(): Builder = Builder()
        .setTheme(theme)
        .setAdChoicesPlacement(adChoicesPlacement)
        .setActivateObservingOnBackground(activateObservingOnBackground)
        .setPlaceAdChoicesInAdViewCorner(placeAdChoicesInAdViewCorner)
        .setMaxHeightProvider(maxHeightProvider)
        .setBackgroundStyle(backgroundStyle)
        .setBackgroundStyleForDarkMode(backgroundStyleForDarkMode)
        .setMinHeightProvider(minHeightProvider)
        .setNativeTemplateOptions(getNativeTemplateOptions())

    /**
     * A fun interface that provides a method to retrieve the maximum height of the [GfpNativeSimpleAd] rendering view.
     */
    fun interface MaxHeightProvider {
        fun getMaxHeight(): Int
    }

    /**
     * A fun interface that provides a method to retrieve the minimum height of the [GfpNativeSimpleAd] rendering view.
     */
    fun interface MinHeightProvider {
        fun getMinHeight(): Int
    }

    /**
     * 광고고지가 표시될 위치입니다.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        ADCHOICES_TOP_LEFT,
        ADCHOICES_TOP_RIGHT,
        ADCHOICES_BOTTOM_LEFT,
        ADCHOICES_BOTTOM_RIGHT,
    )
    annotation class AdChoicesPlacement

    /**
     * Setters return the same Builder for chaining. Each option value is copied when the options
     * object is constructed, so later setter calls on the Builder do not change an instance
     * already built.
     */
    class Builder {
        internal var theme: GfpTheme? = null

        /**
         * IntDef has source retention only. Lint checks the value, but at run time any Int is
         * stored as given, with no range check.
         */
        @AdChoicesPlacement
        internal var adChoicesPlacement: Int = ADCHOICES_TOP_RIGHT
        internal var activateObservingOnBackground: Boolean = false
        internal var placeAdChoicesInAdViewCorner: Boolean = false
        /**
         * By default the provider returns Int.MAX_VALUE.
         */
        internal var maxHeightProvider = MAX_HEIGHT_PROVIDER_UNLIMITED
        internal var backgroundStyle: GfpNativeSimpleBackgroundStyle? = null
        internal var backgroundStyleForDarkMode: GfpNativeSimpleBackgroundStyle? = null
        /**
         * The default provider returns -1, unlike the max default.
         */
        internal var minHeightProvider: MinHeightProvider = MinHeightProvider { -1 }
        internal var nativeTemplateOptions: GfpNativeTemplateOptions? = null

        fun setTheme(theme: GfpTheme?): Builder {
            this.theme = theme
            return this
        }

        /**
         * [AdChoicesPlacement]를 설정합니다.
         *
         * @param adChoicesPlacement [AdChoicesPlacement]
         * @see AdChoicesPlacement
         */
        fun setAdChoicesPlacement(@AdChoicesPlacement adChoicesPlacement: Int): Builder {
            this.adChoicesPlacement = adChoicesPlacement
            return this
        }

        /**
         * 각 네트워크에서 광고소재의 Aspect ratio 에 따라서 광고 컨테이너 내부에 뷰를 배치하는 방식으로 동작하며
         * 이 때 광고 컨테이너의 높이가 아무리 작아도 항상 주어진 값 이상의 높이값을 갖게 합니다.
         *
         * @param minHeightInBottomAlign 적용될 광고 컨테이너의 높이
         * 광고 컨테이너가 이 값보다 작은 경우 이 값으로 할당된다.
         * @deprecated Deprecated since 8.4.3
         * @see [setMinHeightProvider]
         */
        @Deprecated(
            "Deprecated since 8.4.3",
            ReplaceWith(
                "setMinHeightProvider( MinHeightProvider { minHeightInBottomAlign } )",
                "com.naver.gfpsdk.GfpNativeSimpleAdOptions.MinHeightProvider",
            ),
        )
        /**
         * A fixed value is wrapped in a MinHeightProvider. This call and setMinHeightProvider
         * write the same field, so whichever is called last wins.
         */
        fun setMinHeightInBottomAlign(minHeightInBottomAlign: Int): Builder {
            this.minHeightProvider = MinHeightProvider { minHeightInBottomAlign }
            return this
        }

        fun setActivateObservingOnBackground(activateObservingOnBackground: Boolean): Builder {
            this.activateObservingOnBackground = activateObservingOnBackground
            return this
        }

        fun setPlaceAdChoicesInAdViewCorner(placeAdChoicesInAdViewCorner: Boolean): Builder {
            this.placeAdChoicesInAdViewCorner = placeAdChoicesInAdViewCorner
            return this
        }

        /**
         * This replaces the unlimited default provider. The provider object itself is kept, not
         * the value it returns at this moment.
         */
        fun setMaxHeightProvider(maxHeightProvider: MaxHeightProvider): Builder {
            this.maxHeightProvider = maxHeightProvider
            return this
        }

        fun setMinHeightProvider(minHeightProvider: MinHeightProvider): Builder {
            this.minHeightProvider = minHeightProvider
            return this
        }

        fun setBackgroundStyle(backgroundStyle: GfpNativeSimpleBackgroundStyle?): Builder {
            this.backgroundStyle = backgroundStyle
            return this
        }

        fun setBackgroundStyleForDarkMode(backgroundStyleForDarkMode: GfpNativeSimpleBackgroundStyle?): Builder {
            this.backgroundStyleForDarkMode = backgroundStyleForDarkMode
            return this
        }

        /** 네이티브 템플릿에 설정할 [GfpNativeTemplateOptions]을 설정합니다. */
        fun setNativeTemplateOptions(nativeTemplateOptions: GfpNativeTemplateOptions?): Builder {
            this.nativeTemplateOptions = nativeTemplateOptions
            return this
        }

        fun build(): GfpNativeSimpleAdOptions = GfpNativeSimpleAdOptions(this)
    }
}
