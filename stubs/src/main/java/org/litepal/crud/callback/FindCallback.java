// Stand-in for the LitePal library (org.litepal): only what this app calls.
package org.litepal.crud.callback;

public interface FindCallback {
    <T> void onFinish(T t);
}
