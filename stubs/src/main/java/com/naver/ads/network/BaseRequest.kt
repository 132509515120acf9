// Stand-in for the base library's BaseRequest (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

import com.naver.ads.deferred.CancellationToken

abstract class BaseRequest(override val cancellationToken: CancellationToken?) : Request
