// Stand-in for the base library's EventHub (com.naver.ads.inspector): written from the callers in this project.
package com.naver.ads.inspector

/** The channel the base library hands its initializers (see Nas.initialize). No member is called in this project. */
interface EventHub
