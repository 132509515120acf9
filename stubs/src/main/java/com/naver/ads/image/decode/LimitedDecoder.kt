// Stand-in for the base library's LimitedDecoder (com.naver.ads): written from the callers in this project.
package com.naver.ads.image.decode

/** Callers only create its [Factory] and hand it to their own request factory. */
class LimitedDecoder {
    class Factory
}
