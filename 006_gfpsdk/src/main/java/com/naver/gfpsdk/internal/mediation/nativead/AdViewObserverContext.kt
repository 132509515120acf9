/*
 * Declares an abstract observer context that ties the visibility base class to
 * ViewGroupObserverEntry entries and passes the callback straight through.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.visibility.AbstractViewObserverContext
import com.naver.ads.visibility.ViewObserverCallback

internal abstract class AdViewObserverContext constructor(
    callback: ViewObserverCallback<ViewGroupObserverEntry>
) : AbstractViewObserverContext<ViewGroupObserverEntry>(callback) {
}
