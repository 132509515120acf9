/*
 * Clears the data source's stored JSON on the background thread and returns null, so completion
 * only notifies the listener.
 */
package com.iab.omid.library.navercorp.walking.async;

public class ResetJsonTask extends BaseAsyncTask {

    public ResetJsonTask(JsonDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public String doInBackground(Object... objects) {
        dataSource.setJson(null);
        return null;
    }

}
