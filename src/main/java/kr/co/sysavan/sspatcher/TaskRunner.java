/*
 * Adapts LoadTask.Task to jobs that only run in the background: work delegates to runInBackground,
 * and executeOn starts the task on an executor the caller chooses.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.Executor;

/**
 * Background jobs with nothing to hand back to the main thread.
 */
class TaskRunner {

    /**
     * runInBackground() runs once on the executor given to executeOn.
     */
    abstract static class Task extends LoadTask.Task {
        protected abstract void runInBackground();

        @Override
        protected void work() {
            runInBackground();
        }

        final void executeOn(Executor executor, Void... params) {
            executeOnExecutor(executor, params);
        }
    }
}
