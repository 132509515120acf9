/*
 * Pairs a loading placeholder, DEFAULT unless given, with an optional failure placeholder.
 */
package com.naver.gfpsdk

data class MediaViewLazyLoadingOptions(
    val loading: Placeholder = Placeholder.DEFAULT,
    val failure: Placeholder? = null
)
