/*
 * Sends one JSON payload as a string to each registered session whose ID is in the task's set. The
 * background step only serializes the payload. Delivery happens in the completion step, which
 * AsyncTask runs on the UI thread after doInBackground returns its string, and the queue listener
 * is told afterwards.
 */
package com.iab.omid.library.navercorp.walking.async;

import com.iab.omid.library.navercorp.adsession.InternalAdSession;
import com.iab.omid.library.navercorp.internal.AdSessionRegistry;

import java.util.HashSet;

import org.json.JSONObject;

public class AdSessionEventTask extends AdSessionAsyncTask {

    public AdSessionEventTask(JsonDataSource dataSource, HashSet<String> sessionIds, JSONObject payload, long timestamp) {
        super(dataSource, sessionIds, payload, timestamp);
    }

    private void dispatchEvent(String result) {
        final AdSessionRegistry internalManager = AdSessionRegistry.getInstance();
        if (internalManager != null) {
            for (InternalAdSession adSession : internalManager.getAdSessions()) {
                if (sessionIds.contains(adSession.getAdSessionId())) {
                    // Each matching session gets the same serialized string and the timestamp
                    // captured when the task was built.
                    adSession.getSessionStatePublisher().publishEvent(result, timestamp);
                }
            }
        }
    }

    @Override
    public String doInBackground(Object... params) {
        final String result = payload.toString();
        return result;
    }

    @Override
    public void onPostExecute(String result) {
        dispatchEvent(result);
        super.onPostExecute(result);
    }

}
