// Stand-in for the base library's ViewObserverEntry (com.naver.ads): written from the callers in this project.
package com.naver.ads.visibility

/** What a [ViewObserver] measured of a view at one check. */
interface ViewObserverEntry
