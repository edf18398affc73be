/*
 * Runs a subclass's call() on a shared cached thread pool and hands the outcome back to the main
 * looper. When call() succeeds, onSuccess runs there and onFinally follows even if onSuccess
 * throws. When call() throws, onSuccess is skipped but onFinally is still posted. Failures are
 * logged and never rethrown to the caller of execute.
 */
package com.nd.hy.android.commons.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs call() off the main thread, then onSuccess and onFinally on it; errors are only logged.
public abstract class SafeAsyncTask<ResultT> implements Callable<ResultT> {

    private static final String          TAG       = "SafeAsyncTask";
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public void execute() {
        Handler handler = new Handler(Looper.getMainLooper());
        sExecutor.execute(() -> {
            try {
                ResultT result = call();
                handler.post(() -> {
                    try {
                        onSuccess(result);
                    } catch (Exception e) {
                        Log.e(TAG, "onSuccess failed", e);
                    } finally {
                        onFinally();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "call failed", e);
                // Posting onFinally on this branch too means each execute ends with exactly one
                // onFinally on the main thread, whichever way call() went.
                handler.post(this::onFinally);
            }
        });
    }

    protected void onSuccess(ResultT result) throws Exception {}

    protected void onFinally() throws RuntimeException {}
}
