// Stand-in for the LitePal library (org.litepal): only what this app calls.
package org.litepal.crud.async;

import org.litepal.crud.callback.FindCallback;

import java.util.concurrent.Callable;

public class FindExecutor extends AsyncExecutor {

    public FindExecutor(Callable<?> query) {
        super(query);
    }

    public void listen(FindCallback callback) {
        submit(callback::onFinish);
    }
}
