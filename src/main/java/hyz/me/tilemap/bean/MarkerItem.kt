package hyz.me.tilemap.bean

/**
 * Only isFocus can be set through this interface; the rest are read-only.
 */
interface MarkerItem {
    val axisX:Int
    val axisY:Int
    val autoNum:Int
    var isFocus:Boolean
}
