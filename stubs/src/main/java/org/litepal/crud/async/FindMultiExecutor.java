// Stand-in for the LitePal library (org.litepal): only what this app calls.
package org.litepal.crud.async;

import org.litepal.crud.callback.FindMultiCallback;

import java.util.List;
import java.util.concurrent.Callable;

public class FindMultiExecutor extends AsyncExecutor {

    public FindMultiExecutor(Callable<? extends List<?>> query) {
        super(query);
    }

    @SuppressWarnings("unchecked")
    public void listen(FindMultiCallback callback) {
        submit(result -> callback.onFinish((List<Object>) result));
    }
}
