// Stand-in for the base library's CustomTabsClickHandler (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

/** Custom Tabs (androidx.browser) is not part of this build, so this opens URLs like [DefaultClickHandler]. */
class CustomTabsClickHandler : DefaultClickHandler() {

    companion object {
        /** Always false: androidx.browser is not on the class path. */
        @JvmStatic
        fun isAvailableCustomTabs(): Boolean = false
    }
}
