/*
 * Publishes a state update to the chosen sessions only when the payload differs from the JSON the
 * data source holds. The background step compares and stores the payload, and the completion step
 * dispatches it. An unchanged payload therefore publishes nothing but still notifies the listener.
 */
package com.iab.omid.library.navercorp.walking.async;

import android.text.TextUtils;

import com.iab.omid.library.navercorp.adsession.InternalAdSession;
import com.iab.omid.library.navercorp.internal.AdSessionRegistry;
import com.iab.omid.library.navercorp.utils.JsonUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class AdSessionUpdateTask extends AdSessionAsyncTask {
    public AdSessionUpdateTask(JsonDataSource dataSource, HashSet<String> sessionIds, JSONObject payload, long timestamp) {
        super(dataSource, sessionIds, payload, timestamp);
    }

    private void dispatchEvent(String result) {
        final AdSessionRegistry internalManager = AdSessionRegistry.getInstance();
        if (internalManager != null) {
            for (InternalAdSession adSession : internalManager.getAdSessions()) {
                if (sessionIds.contains(adSession.getAdSessionId())) {
                    adSession.getSessionStatePublisher().publishUpdate(result, timestamp);
                }
            }
        }
    }

    @Override
    public String doInBackground(Object... params) {
        // nothing to publish when the payload has not changed
        if (JsonUtils.isEqual(payload, dataSource.getJson())) {
            return null;
        }

        // The stored payload becomes the baseline for the next update's comparison, so repeating
        // the same payload later returns null.
        dataSource.setJson(payload);

        return payload.toString();
    }

    @Override
    public void onPostExecute(String result) {
        // The null result from the unchanged case stops here, so no session receives an update.
        if (!TextUtils.isEmpty(result)) {
            dispatchEvent(result);
        }
        super.onPostExecute(result);
    }
}
