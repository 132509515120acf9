/*
 * Holds the state shared by session tasks: a private copy of the target session IDs, one JSON
 * payload and a timestamp.
 */
package com.iab.omid.library.navercorp.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class AdSessionAsyncTask extends BaseAsyncTask {

    protected final HashSet<String> sessionIds;
    protected final JSONObject payload;
    protected final long timestamp;

    public AdSessionAsyncTask(JsonDataSource dataSource, HashSet<String> sessionIds, JSONObject payload, long timestamp) {
        super(dataSource);
        // The set is copied, so later edits to the caller's set don't change which sessions this
        // task targets.
        this.sessionIds = new HashSet<>(sessionIds);
        this.payload = payload;
        this.timestamp = timestamp;
    }

}
