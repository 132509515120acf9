/*
 * Root of the task family. It keeps the JSON data source, runs on an executor the caller supplies,
 * and after completion tells an optional listener; SerialTaskQueue uses that listener to start its
 * next task.
 */
package com.iab.omid.library.navercorp.walking.async;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class BaseAsyncTask extends AsyncTask<Object, Void, String> {
    protected final JsonDataSource dataSource;

    private TaskListener listener;

    public BaseAsyncTask(JsonDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void execute(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    @Override
    public void onPostExecute(String result) {
        if (listener != null) {
            listener.onTaskComplete(this);
        }
    }

    public interface JsonDataSource {
        JSONObject getJson();
        void setJson(JSONObject json);
    }

    public interface TaskListener {
        void onTaskComplete(BaseAsyncTask task);
    }

}
