// Stand-in for the LitePal library (org.litepal): only what this app calls.
package org.litepal.crud;

import org.litepal.crud.async.FindMultiExecutor;

/** Base of the models: table = lower-cased simple class name, columns = field names. */
public class DataSupport {

    /** conditions[0] is the SQL condition with ? marks, the rest are its bound arguments. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static <T> FindMultiExecutor findAllAsync(Class<T> modelClass) {
        return new ClusterQuery(null).findAsync(modelClass);
    }
}
