// Stand-in for the base library's JSONObjectSerializable (com.naver.ads.inspector): written from the callers in this project.
package com.naver.ads.inspector

import org.json.JSONObject

interface JSONObjectSerializable {
    fun toJSONObject(): JSONObject
}
