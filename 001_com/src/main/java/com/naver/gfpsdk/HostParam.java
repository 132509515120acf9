/*
 * Carries host-supplied meta parameters as a string map that is serialized with the object and can
 * be rendered as JSON text. Builder collects the entries, dropping blank keys and values, and
 * build wraps its Param in a HostParam.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;

import com.naver.ads.util.CollectionUtils;
import com.naver.ads.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HostParam implements Serializable {

    public static final class Param implements Serializable {

        public Map<String, String> metaParams;

        private Param() {
            // empty constructor
        }

    }

    public Param param;

    private HostParam(Param param) {
        this.param = param;
    }

    /**
     * Returns the same map the Param holds, so changes made through it also show in
     * getMetaParameter.
     */
    public Map<String, String> getMetaParam() {
        return param.metaParams;
    }

    /**
     * Rebuilds the JSON text from the map on each call; for example, a map holding k=v gives
     * {"k":"v"}.
     */
    public String getMetaParameter() {
        String meta = "";

        try {
            meta = new JSONObject(param.metaParams).toString();
        } catch (Exception e) {
            // falls back to an empty string
        }
        return meta;
    }


    public static final class Builder {

        public Param param;

        public Builder() {
            param = new Param();
            param.metaParams = new HashMap<String, String>();
        }

        /**
         * Adds entries to those already present rather than replacing them, so a repeated key
         * takes the later value. An empty map is swapped for a new one, which adds nothing.
         */
        public Builder setMetaParam(@NonNull Map<String, String> metaParamMap) {
            if (CollectionUtils.isEmpty(metaParamMap)) {
                metaParamMap = new HashMap<>();
            }
            for (Map.Entry<String, String> stringStringEntry : metaParamMap.entrySet()) {
                addMetaParam(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
            return this;
        }

        public Builder addMetaParam(@NonNull String key, @NonNull String value) {
            // An entry is stored only when StringUtils.isNotBlank accepts both the key and the
            // value; for example, key "a" with value " " is dropped without error.
            if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                param.metaParams.put(key, value);
            }
            return this;
        }

        public HostParam build() {
            return new HostParam(param);
        }
    }
}
