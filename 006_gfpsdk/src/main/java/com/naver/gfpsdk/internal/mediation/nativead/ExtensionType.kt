/*
 * Maps each integer extension code to a configuration class name and a bottom-margin flag, with
 * codes running from 102 to 111 in declaration order. Callers go through fromExtensionType, which
 * delegates to a linear scan of all constants and compares the code with each constant's stored
 * number.
 */
package com.naver.gfpsdk.internal.mediation.nativead

internal enum class ExtensionType(
    private val extensionType: Int,
    val className: String,
    val isNeededBottomMargin: Boolean = false
) {
    EXPAND_VIDEO(
        102,
        "com.naver.gfpsdk.mediation.expandvideo.ExpandVideoConfiguration"
    ),
    COUNTDOWN(
        103,
        "com.naver.gfpsdk.mediation.countdown.CountDownConfiguration"
    ),
    EXPAND_IMAGE(
        104,
        "com.naver.gfpsdk.mediation.expandimage.ExpandImageConfiguration"
    ),
    EXPAND_VIDEO_PLUS(
        105,
        "com.naver.gfpsdk.mediation.expandvideoplus.ExpandVideoPlusConfiguration"
    ),
    DRAG_EXPAND_IMAGE(
        106,
        "com.naver.gfpsdk.mediation.dragexpandimage.DragExpandImageConfiguration"
    ),
    /**
     * Only this constant sets the bottom-margin flag; every other constant keeps the default
     * false.
     */
    EXPAND_VIDEO_PLUS_V2(
        107,
        "com.naver.gfpsdk.mediation.expandvideoplusv2.ExpandVideoPlusV2Configuration",
        true
    ),
    DOUBLE_CROWN(
        108,
        "com.naver.gfpsdk.mediation.doublecrown.DoubleCrownConfiguration"
    ),
    EXPAND_DOUBLE_CROWN(
        109,
        "com.naver.gfpsdk.mediation.expanddoublecrown.ExpandDoubleCrownConfiguration"
    ),
    TRIPLE_CROWN(
        110,
        "com.naver.gfpsdk.mediation.TripleCrownConfiguration"
    ),
    EXPAND_DOUBLE_CROWN_IMAGE(
        111,
        "com.naver.gfpsdk.mediation.expanddoublecrownimage.ExpandDoubleCrownImageConfiguration"
    );

    fun getExtensionType(): Int {
        return extensionType
    }

    companion object {
        @JvmStatic
        fun fromExtensionType(extensionType: Int?): ExtensionType? {
            return findByExtensionType(extensionType)
        }

        private fun findByExtensionType(extensionType: Int?): ExtensionType? {
            // The stored Int is compared against an Int?, so a null argument never equals any
            // stored code.
            return values().firstOrNull { it.getExtensionType() == extensionType }
        }
    }
}
