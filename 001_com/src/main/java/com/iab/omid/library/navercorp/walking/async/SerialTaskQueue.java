/*
 * Runs tasks one at a time in the order they are enqueued. enqueue makes the queue each task's
 * listener, and each completion clears the active slot and starts the next pending task on a
 * single-thread executor.
 */
package com.iab.omid.library.navercorp.walking.async;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Dispatch AsyncTasks lined up in the specified order.
 */
public class SerialTaskQueue implements BaseAsyncTask.TaskListener {

    private final BlockingQueue<Runnable> workQueue;
    private final ThreadPoolExecutor executor;

    private final ArrayDeque<BaseAsyncTask> pending = new ArrayDeque<>();
    private BaseAsyncTask active = null;

    public SerialTaskQueue() {
        workQueue = new LinkedBlockingQueue<>();
        executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, workQueue);
    }

    private void runNext() {
        // active becomes null when the deque is empty, so the next enqueue starts its task at
        // once.
        final BaseAsyncTask task = active = pending.poll();
        if (task != null)  {
            task.execute(executor);
        }
    }

    /**
     * Appends the specified AsyncTask to the queue.
     */
    public void enqueue(BaseAsyncTask task) {
        task.setListener(this);
        pending.add(task);

        // A non-null active task means the new task waits until that task's completion calls
        // runNext.
        if (active == null) {
            runNext();
        }
    }

    @Override
    public void onTaskComplete(BaseAsyncTask task) {
        active = null;
        runNext();
    }

}
