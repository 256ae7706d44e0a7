package hyz.me.tilemap.bean

import android.view.View

/**
 * marker
 */
data class Marker(val markerView: View, val markerItem: MarkerItem)
