package com.naver.gfpsdk.internal

import android.location.Location

/**
 * 한반도 경계 제한 정보가 들어있는 Object 클래스 입니다.
 *
 */
internal object KoreaBounds {
    /**
     * 한반도 최소 위도 기준값
     */
    const val LATITUDE_MIN = 33.0
    /**
     * 한반도 최대 위도 기준값
     */
    const val LATITUDE_MAX = 38.7
    /**
     * 한반도 최소 경도 기준값
     */
    const val LONGITUDE_MIN = 124.5
    /**
     * 한반도 최대 경도 기준값
     */
    const val LONGITUDE_MAX = 132.0

    fun Location.isInKorea() = let {
        it.latitude in LATITUDE_MIN..LATITUDE_MAX && it.longitude in LONGITUDE_MIN..LONGITUDE_MAX
    }

}
