// Stand-in for the LitePal library (org.litepal): only what this app calls.
package org.litepal.crud.callback;

import java.util.List;

public interface FindMultiCallback {
    <T> void onFinish(List<T> t);
}
