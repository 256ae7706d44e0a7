// Stand-in for the LitePal library (org.litepal): only what this app calls.
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Runs a query on a background thread and hands its result to the main looper. */
public abstract class AsyncExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "litepal-async");
        thread.setDaemon(true);
        return thread;
    });

    private final Callable<?> query;

    AsyncExecutor(Callable<?> query) {
        this.query = query;
    }

    void submit(Consumer<Object> deliver) {
        POOL.execute(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                Object result = query.call();
                main.post(() -> deliver.accept(result));
            } catch (Exception e) {
                main.post(() -> {
                    throw new RuntimeException(e);
                });
            }
        });
    }
}
