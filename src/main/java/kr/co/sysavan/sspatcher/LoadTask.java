package kr.co.sysavan.sspatcher;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * An AsyncTask run on a given executor: doInBackground there, onPostExecute on the main thread.
 */
public abstract class LoadTask<P, Q, R> extends AsyncTask<P, Q, R> {

    @SafeVarargs
    public final LoadTask<P, Q, R> execute(Executor executor, P... params) {
        executeOnExecutor(executor, params);
        return this;
    }

    /**
     * A task with no parameters or result: work() runs on the executor.
     */
    public abstract static class Task extends LoadTask<Void, Void, Void> {
        protected abstract void work();

        @Override
        protected Void doInBackground(Void... params) {
            work();
            return null;
        }
    }
}
