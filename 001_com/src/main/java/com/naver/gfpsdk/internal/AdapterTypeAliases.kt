package com.naver.gfpsdk.internal

/*
 * The names under which the adapters refer to the core's mediation types.
 */

typealias RenderType = AdNetwork

typealias CreativeType = AdFormat

typealias ProductType = AdType

typealias EventReporter = EventTracker

typealias CacheResponseEventReporter = EventTracker

typealias RequestSize = AdSize
