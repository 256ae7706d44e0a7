// Stand-in for appcompat-v7's NotificationCompat, which support 27 dropped: the v4 builder under the
// old name, all that MusicService uses.
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
