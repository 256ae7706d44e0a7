// Stand-in for the TileView library (com.qozix.tileview): only what this app calls.
package com.qozix.tileview.markers;

import android.view.View;

public final class MarkerLayout {
    private MarkerLayout() {
    }

    public interface MarkerTapListener {
        void onMarkerTap(View view, int x, int y);
    }
}
