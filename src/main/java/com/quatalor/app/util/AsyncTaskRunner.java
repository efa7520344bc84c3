/*
 * Keeps at most one AsyncTask running at a time. execute builds a fresh task through createTask
 * for each run, since an AsyncTask can be executed only once, and it does nothing while the
 * previous task has not finished.
 */
package com.quatalor.app.util;

import android.os.AsyncTask;

public abstract class AsyncTaskRunner {

    private AsyncTask currentTask = null;

    protected abstract AsyncTask createTask();

    public final boolean isRunning() {
        return currentTask != null && !currentTask.getStatus().equals(AsyncTask.Status.FINISHED);
    }

    public final void execute() {
        if (isRunning()) {
            return;
        }
        currentTask = createTask();
        // Uses the shared thread pool, so this task can run alongside other AsyncTasks instead of
        // queuing behind them.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
