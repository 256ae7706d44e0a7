// Stand-in for the LitePal library (org.litepal): only what this app calls.
package org.litepal;

import android.content.Context;

import org.litepal.tablemanager.Connector;

public class LitePal {
    private static Context context;

    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        LitePal.context = app != null ? app : context;
        Connector.clearLitePalOpenHelperInstance();
    }

    public static Context getContext() {
        return context;
    }
}
