// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this app calls.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
