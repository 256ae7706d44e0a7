// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this app calls.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
